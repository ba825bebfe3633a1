/*
 * Shows an option group of six log levels and writes the chosen level into the shared
 * ServerSettings held by a ConfigStore. On a change, the level is updated under the settings
 * object's own lock and that object's listeners are notified. The store is then saved, and success
 * or failure is reported as a notification.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableBiMap;
import com.vaadin.data.Property;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.VerticalLayout;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides control over the log level.
 */
public final class ServerSettingsWindow
          extends BaseWindow {

    private final ConfigStore<ServerSettings> settings;
    private final OptionGroup logLevelSelector;
    private static final Logger logger = Logger.getLogger("prirotor.server.admin.ServerSettingsWindow");
    /**
     * The map is bidirectional, so one table turns a display name into a Level when a choice
     * arrives and turns a Level back into a name for the initial selection.
     */
    private static final ImmutableBiMap<String, Level> levelNames;

    static {

        levelNames = new ImmutableBiMap.Builder<String, Level>()
                  .put("Fatal", Level.FATAL)
                  .put("Error", Level.ERROR)
                  .put("Warning", Level.WARN)
                  .put("Info", Level.INFO)
                  .put("Debug", Level.DEBUG)
                  .put("Trace", Level.TRACE)
                  .build();
    }

    public ServerSettingsWindow(ConfigStore<ServerSettings> settings) {
        super("Server Settings");
        setName("server_settings");

        this.settings = settings;

        final VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setSizeFull();
        this.addComponent(layout);

        layout.addComponent(ServiceSelectWindow.createHeading1("Server Settings"));
        layout.addComponent(ServiceSelectWindow.createHeading2("Log Level"));

        logLevelSelector = new OptionGroup("Select log level. Changes take effect immediately.", levelNames.keySet());

        {

            final Level currentLevel = settings.get().getLogLevel();
            // A level outside these six, such as ALL or OFF, has no display name, so the inverse
            // lookup yields null.
            logLevelSelector.select(levelNames.inverse().get(currentLevel));
            logLevelSelector.setNullSelectionAllowed(false);
            // Immediate mode sends each selection to the server as soon as it is made, so the
            // level changes without a separate submit.
            logLevelSelector.setImmediate(true);
            logLevelSelector.addListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {

                    final String levelName = event.getProperty().getValue().toString();
                    final Level newLevel = levelNames.get(levelName);

                    final ServerSettings set = ServerSettingsWindow.this.settings.get();
                    // Locks the same monitor that ServerSettings' synchronized methods use,
                    // because logLevel is written here directly rather than through a setter.
                    synchronized (set) {
                        set.logLevel = newLevel;
                    }
                    // Listeners are told before saving, so the new level is already in effect even
                    // if the save then fails.
                    set.notifyListeners();
                    try {
                        ServerSettingsWindow.this.settings.save();
                        showNotification(String.format("Log level changed to '%s'", levelName));
                    } catch (SaveException e) {
                        logger.error("Failed to save server settings.", e);
                        showNotification("Failed to save server settings", Notification.TYPE_ERROR_MESSAGE);
                    }
                }
            });
            layout.addComponent(logLevelSelector);
        }

        addView(settings.get());
    }
}
