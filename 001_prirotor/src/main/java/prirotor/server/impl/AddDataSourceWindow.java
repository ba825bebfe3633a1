/*
 * Builds a modal dialog for choosing a file on the server's filesystem and passing its absolute
 * path to a ServiceSaveHandler. The path can be typed into a text field or picked from a tree of
 * one filesystem root, and a button for each root switches which root the tree shows. The Load
 * button is enabled or disabled by both the typed text and the tree selection. Load and the submit
 * shortcut run the same checks, pass the path to the handler, and close the dialog only when the
 * save returns normally.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.data.util.FilesystemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.util.HashMap;
import java.util.TreeSet;

public final class AddDataSourceWindow extends Window {
    /**
     * Receives the absolute path of the chosen file; any exception it throws is shown to the user,
     * and the dialog stays open.
     */
    private final AddServiceWindow.ServiceSaveHandler listener;

    AddDataSourceWindow(final AddServiceWindow.ServiceSaveHandler listener) {
        super("Add Data Source");
        this.setModal(true);
        this.listener= listener;

        // Roots are keyed by their string form so that the root buttons, whose captions are these
        // strings, can look up the matching File again. The TreeSet sorts them, so with roots
        // "C:\" and "D:\" the tree starts on "C:\".
        final File roots[] = File.listRoots();
        final HashMap<String,File> map = new HashMap<String,File>();
        for (final File root : roots) {
            map.put(root.toString(), root);
        }
        final TreeSet<String> paths = new TreeSet<String>(map.keySet());

        final TextField pathField = new TextField();
        pathField.setCaption("Path");
        pathField.setWidth("100%");
        pathField.setValue(paths.first());

        // The container lists the chosen root recursively with "xml" as its extension filter.
        final Tree driveTree = new Tree(null, new FilesystemContainer(
            paths.size() > 0? map.get(paths.first()): new File("/"),
            "xml", true
        ));
        driveTree.setCaption(paths.first());
        driveTree.setItemCaptionPropertyId(FilesystemContainer.PROPERTY_NAME);
        driveTree.setItemIconPropertyId("Icon");
        driveTree.setImmediate(true);
        // Copies the selected File's path text into the path field so the two inputs agree.
        driveTree.addListener(new Property.ValueChangeListener() {
            @Override
            public final void valueChange(final Property.ValueChangeEvent event) {
                if (event.getProperty().getValue() != null) {
                    final String val = event.getProperty().getValue().toString();
                    pathField.setValue(val);
                }
            }
        });
        ServiceSelectWindow.addExpandOnClick(driveTree);

        final Button loadButton = new Button("Load", new Button.ClickListener() {
            @Override
            public final void buttonClick(final Button.ClickEvent event) {
                final File path = new File(pathField.getValue().toString());
                if (path == null) {
                    showNotification("Empty path", Notification.TYPE_ERROR_MESSAGE);
                    return;
                }

                // isFile is false for directories and for paths that do not exist, so both are
                // rejected here.
                if (!path.isFile()) {
                    showNotification("Not a file", Notification.TYPE_ERROR_MESSAGE);
                    return;
                }

                // On failure the window stays open with the exception message shown, so the user
                // can pick another file.
                try {
                    listener.save(path.getAbsolutePath());
                } catch (final Exception e) {
                    showNotification("Error<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
                    return;
                }
                removeFromParent();
            }
        });

        loadButton.addStyleName("default");
        // Starts disabled because the field's initial value is a root, which is a directory, not a
        // file.
        loadButton.setEnabled(false);

        final Button cancelButton = new Button("Cancel", new Button.ClickListener() {
            @Override
            public final void buttonClick(final Button.ClickEvent event) {
                removeFromParent();
            }
        });
        pathField.addListener(new FieldEvents.TextChangeListener() {
            @Override
            public final void textChange(final FieldEvents.TextChangeEvent event) {
                // Text of three characters or fewer, such as "C:\", leaves the button state as it
                // was; longer text enables Load only when it names an existing regular file.
                if (event.getText().length() > 3) {
                    final File f = new File(event.getText());
                    if (f.isFile()) {
                        loadButton.setEnabled(true);
                    } else {
                        loadButton.setEnabled(false);
                    }
                }
            }
        });
        // This second tree listener keeps Load in step with tree picks: selecting a directory or
        // clearing the selection disables it.
        driveTree.addListener(new Property.ValueChangeListener() {
            @Override
            public final void valueChange(final Property.ValueChangeEvent event) {
                final File file = (File)driveTree.getValue();
                loadButton.setEnabled(file != null && file.isFile());
            }
        });

        final HorizontalLayout driveLayout = new HorizontalLayout();
        for (final String path : paths) {
            // Each button's caption is its root string, which serves as the map key for rebuilding
            // the tree on that root.
            driveLayout.addComponent(new Button(path, new Button.ClickListener() {
                @Override
                public final void buttonClick(final Button.ClickEvent event) {
                    final String caption = event.getButton().getCaption();
                    if (caption == null || !map.containsKey(caption)) {
                        return;
                    }

                    driveTree.setContainerDataSource(
                        new FilesystemContainer(map.get(caption), "xml", true));
                    driveTree.setCaption(caption);
                }
            }));
        }
        driveLayout.setCaption("Drives");

        final Panel panel = new Panel();
        panel.addComponent(driveTree);
        panel.setScrollable(true);
        panel.setSizeFull();

        final HorizontalLayout buttons = ServiceSelectWindow.wrapInHorizontal(loadButton, cancelButton);

        final VerticalLayout vert = (VerticalLayout)this.getContent();
        vert.setSpacing(true);
        vert.addComponent(pathField);
        vert.addComponent(driveLayout);
        vert.addComponent(panel);
        vert.addComponent(buttons);
        vert.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
        // Gives the scrollable tree panel all the height left over after the field, the root
        // buttons and the action buttons.
        vert.setExpandRatio(panel, 1.0f);
        vert.setSizeFull();

        // Repeats the Load button's checks and save but ignores whether Load is enabled, so a
        // typed path that passes the checks can also be saved this way.
        this.addActionHandler(new ShortcutActionHandler() {
            @Override
            public final void onSubmit() {
                final File path = new File(pathField.getValue().toString());
                if (path == null) {
                    showNotification("Empty path", Notification.TYPE_ERROR_MESSAGE);
                    return;
                }

                if (!path.isFile()) {
                    showNotification("Not a file", Notification.TYPE_ERROR_MESSAGE);
                    return;
                }

                try {
                    listener.save(path.getAbsolutePath());
                } catch (final Exception e) {
                    showNotification("Error<br/>", e.getMessage(), Notification.TYPE_ERROR_MESSAGE);
                    return;
                }
                removeFromParent();
            }
        });
        this.setWidth(40f, Sizeable.UNITS_PERCENTAGE);
        this.setHeight(60f, Sizeable.UNITS_PERCENTAGE);
    }

    /**
     * Closes the dialog by detaching it from its parent window; when it has no parent, nothing
     * happens.
     */
    private void removeFromParent() {
        final Window parent = this.getParent();
        if (parent != null) {
            parent.removeWindow(this);
        }
    }
}
