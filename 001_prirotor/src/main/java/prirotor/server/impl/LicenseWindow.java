/*
 * Builds the license administration window. It shows a multi-select table of every license in the
 * server's license source with a status column, plus controls to remove selected licenses, reload
 * the source, and paste in new license text with a control number. The table's selection listener
 * stores the selection in selectedIds, which the Remove confirmation reads; removal only acts when
 * the source is an XmlLicenseSource. Adding runs on a background thread that disables the buttons
 * and shows a progress indicator until it finishes. After an add or remove, refreshTable rebuilds
 * the rows, the owner's tabs are refreshed, and a notification reports how many licenses succeeded
 * or failed.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressIndicator;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;

public final class LicenseWindow extends Window
{
    static final Logger LOG = Logger.getLogger("prirotor.server.admin.LicenseWindow");

    /**
     * Shared formatter for the Valid From and Expiration cells, using the medium date and time
     * style of the default locale.
     */
    private final static DateFormat dateTimeFormat =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /**
     * Supplies the current license source through its source field and loads newly pasted
     * licenses.
     */
    final LicenseSourceSelector licenseService;
    /**
     * Its tabs are refreshed after every add or remove attempt so that they match the changed set
     * of licenses.
     */
    final ModuleAdminWindow owner;
    final Table licenseTable;
    /**
     * Item IDs of the selected rows, which are license IDs because refreshTable uses each
     * license's ID as its row's item ID; null until the user first selects something.
     */
    Set<String> selectedIds;

    final TextArea licenseText;
    final PasswordField controlNumber;

    final Button addButton;
    final Button clearButton;
    private final Button removeButton;
    final ProgressIndicator progress;

    public LicenseWindow(
        final PriroTorServer server, final ModuleAdminWindow owner
    ) {
        super("License Administration");
        this.setName("licenses");
        this.licenseService = server.licenseManager;
        this.owner = owner;

        this.licenseTable = new Table();
        this.licenseTable.setImmediate(true);
        this.licenseTable.setSelectable(true);
        this.licenseTable.setMultiSelect(true);
        this.licenseTable.setHeight("300px");
        this.licenseTable.setWidth("100%");
        // The column order here must match the cells array built in refreshTable, and
        // setColumnHeaders labels the columns by position.
        this.licenseTable.addContainerProperty("id", String.class, null);
        this.licenseTable.addContainerProperty("class", String.class, null);
        this.licenseTable.addContainerProperty("status", String.class, null);
        this.licenseTable.addContainerProperty("hostname", String.class, null);
        this.licenseTable.addContainerProperty("validFrom", String.class, null);
        this.licenseTable.addContainerProperty("expiration", String.class, null);
        this.licenseTable.addContainerProperty("info", String.class, null);
        this.licenseTable.setColumnHeaders(new String[] {
            "License ID", "Class", "Status", "Host Name",
            "Valid From", "Expiration", "Additional Information"
        });

        this.licenseText = new TextArea();
        this.licenseText.setHeight("300px");
        this.licenseText.setWidth("100%");
        this.addButton = new Button("Add License");
        // Add and Clear stay disabled until the license box holds text; the text-change listener
        // near the end of the constructor turns them on.
        this.addButton.setEnabled(false);
        this.addButton.setImmediate(true);
        this.clearButton = new Button("Clear");
        this.clearButton.setEnabled(false);
        this.clearButton.setImmediate(true);
        // Hidden and disabled except while a background add is running.
        this.progress = new ProgressIndicator();
        this.progress.setIndeterminate(true);
        this.progress.setEnabled(false);
        this.progress.setVisible(false);

        final VerticalLayout vert = new VerticalLayout();
        vert.setMargin(true);
        vert.setSpacing(true);
        this.setContent(vert);

        vert.addComponent(ServiceSelectWindow.createHeading1("Available Licenses"));
        vert.addComponent(this.licenseTable);
        final HorizontalLayout remove = new HorizontalLayout();
        remove.setSpacing(true);
        vert.addComponent(remove);
        this.removeButton = new Button("Remove License");
        this.removeButton.setEnabled(false);
        remove.addComponent(this.removeButton);
        // Must run after removeButton is created, because refreshTable sets its enabled state.
        this.refreshTable();

        this.removeButton.addListener(new Button.ClickListener() {
            public final void buttonClick(final Button.ClickEvent event) {
                // With two or more rows selected the captions read "Remove Licenses"; one
                // selection or none uses the singular form.
                final String plural = LicenseWindow.this.selectedIds != null
                    && LicenseWindow.this.selectedIds.size() > 1 ? "s" : "";
                LicenseWindow.this.addWindow(new ConfirmWindow("Remove License" + plural,
                    String.format(
                        "Are you sure that you want to remove the selected license%s?", plural),
                    "Remove License" + plural,
                    "Cancel",
                    new ConfirmWindow.Callback() {
                        @Override
                        public final void confirm() {
                            // No row has been selected yet, so there is nothing to remove.
                            if (LicenseWindow.this.selectedIds == null) {
                                return;
                            }

                            int removed = 0;
                            int noremoved = 0;
                            final LicenseSourceSelector selector = LicenseWindow.this.licenseService;
                            final LicenseSource source2 = selector.source;
                            // Only an XML-backed source supports removal; with any other source
                            // the confirmation does nothing.
                            if (source2 instanceof XmlLicenseSource) {
                                final XmlLicenseSource source = (XmlLicenseSource)source2;
                                for (final String id : LicenseWindow.this.selectedIds) {
                                    // Each ID is removed on its own, so a failure is logged and
                                    // counted while the rest of the selection is still processed.
                                    try {
                                        source.removeLicense(id);
                                        LicenseWindow.this.licenseTable.removeItem(id);
                                        LicenseWindow.LOG.info(
                                            String.format("Removed license with ID '%s'.", id));
                                        ++removed;
                                    }
                                    catch (Exception ex) {
                                        LicenseWindow.LOG.error("Error removing license.", ex);
                                        ++noremoved;
                                    }
                                }

                                LicenseWindow.this.owner.refreshTabs();
                                String msg = "";
                                int level = Notification.TYPE_HUMANIZED_MESSAGE;
                                // Builds the summary: 2 removed and 1 failed gives "Successfully
                                // removed 2 licenses<br/>Failed to remove 1 license" at warning
                                // level, while all failing gives only the failure line at error
                                // level.
                                if (removed > 0) {
                                    msg = String.format("Successfully removed %d license%s",
                                        removed, removed > 1 ? "s" : "");
                                }
                                if (noremoved > 0) {
                                    if (removed > 0) {
                                        msg += "<br/>";
                                        level = Notification.TYPE_WARNING_MESSAGE;
                                    }
                                    else {
                                        level = Notification.TYPE_ERROR_MESSAGE;
                                    }
                                    msg += String.format("Failed to remove %d license%s",
                                        noremoved, noremoved > 1 ? "s" : "");
                                }
                                // Rebuilds every row from the source so that the status cells of
                                // the remaining licenses are current.
                                LicenseWindow.this.refreshTable();
                                LicenseWindow.this.showNotification(msg, level);
                                ModuleAdminWindow.reloadParentMenu(LicenseWindow.this.getWindow());
                            }
                        }

                        @Override
                        public final void cancel() {
                            /* no-op */
                        }
                    }
                ));
            }
        });

        final Button refresh = new Button("Refresh Licenses");
        refresh.addListener(new Button.ClickListener() {
            public final void buttonClick(final Button.ClickEvent event) {
                try {
                    LicenseWindow.this.licenseService.source.refreshLicenses();
                } catch (final ConfigException err) {
                    LicenseWindow.LOG.error("Failed to refresh licenses.", err);
                }
            }
        });
        remove.addComponent(refresh);

        // Reading the value as a Set relies on the table being multi-select; Remove is enabled
        // only for a non-empty selection on an XML source.
        this.licenseTable.addListener(new Property.ValueChangeListener() {
            public final void valueChange(final Property.ValueChangeEvent event) {
                LicenseWindow.this.selectedIds = (Set<String>)event.getProperty().getValue();
                final boolean can_remove = LicenseWindow.this.selectedIds.size() > 0
                    && LicenseWindow.this.licenseService.source instanceof XmlLicenseSource;
                LicenseWindow.this.removeButton.setEnabled(can_remove);
            }
        });

        vert.addComponent(ServiceSelectWindow.createHeading1("Add License"));
        vert.addComponent(new Label("Paste the new license in the box below."));
        vert.addComponent(this.licenseText);

        // Masked input whose value is passed to loadLicense together with the pasted text.
        this.controlNumber = new PasswordField("Control number (for LEF):");
        this.controlNumber.setColumns(16);
        vert.addComponent(this.controlNumber);

        final HorizontalLayout buttons = new HorizontalLayout();
        buttons.setSpacing(true);
        vert.addComponent(buttons);
        buttons.addComponent(this.addButton);
        this.addButton.addListener(new Button.ClickListener() {
            public final void buttonClick(final Button.ClickEvent event) {
                // Disabling both buttons before the thread starts keeps a second add from starting
                // while one is still loading.
                LicenseWindow.this.addButton.setEnabled(false);
                LicenseWindow.this.clearButton.setEnabled(false);
                LicenseWindow.this.progress.setVisible(true);
                LicenseWindow.this.progress.setEnabled(true);

                // Loading runs on its own thread; its finally block restores the buttons and hides
                // the progress indicator whatever the outcome.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        String msg = "";
                        String exmsg = "";
                        int level = Notification.TYPE_HUMANIZED_MESSAGE;
                        LicenseSource.LoadResult res = null;
                        try {
                            final String license = (String)LicenseWindow.this.licenseText.getValue();
                            res = LicenseWindow.this.licenseService.loadLicense(license,
                                (String)LicenseWindow.this.controlNumber.getValue());
                            // On success the table shows the new licenses and both inputs are
                            // emptied.
                            LicenseWindow.this.refreshTable();
                            LicenseWindow.this.addButton.setEnabled(false);
                            LicenseWindow.this.clearButton.setEnabled(false);
                            LicenseWindow.this.licenseText.setValue("");
                            LicenseWindow.this.controlNumber.setValue("");
                        }
                        catch (Exception ex) {
                            msg = "Error adding license<br/>";
                            exmsg = ex.getMessage();
                            level = Notification.TYPE_ERROR_MESSAGE;
                            LicenseWindow.LOG.error("Error when adding license.", ex);
                            return;
                        }
                        finally {
                            // This block runs after success and also after the catch's return; a
                            // null res means nothing was loaded.
                            final int added = res == null? 0: res.loaded;
                            final int failed = res == null? 0: res.failed;
                            LicenseWindow.LOG.info(String.format("Added %d licenses.", added));
                            if (failed > 0) {
                                LicenseWindow.LOG.warn(
                                    String.format("Failed to add %d licenses.", failed));
                            }
                            // Re-enabled after every attempt, including a successful one that has
                            // just emptied the text box.
                            LicenseWindow.this.addButton.setEnabled(true);
                            LicenseWindow.this.clearButton.setEnabled(true);
                            LicenseWindow.this.owner.refreshTabs();
                            LicenseWindow.this.progress.setEnabled(false);
                            LicenseWindow.this.progress.setVisible(false);

                            // For 1 added and 1 failed the message is "Successfully added
                            // license.<br/>Failed to add license" at warning level; with none
                            // added, only the failure line is shown, at error level.
                            if (added == 1) {
                                msg = "Successfully added license.";
                            }
                            else if (added > 1) {
                                msg = String.format("Successfully added %d license", added);
                            }
                            if (failed > 0) {
                                if (added > 0) {
                                    level = Notification.TYPE_WARNING_MESSAGE;
                                    msg += "<br/>";
                                }
                                else {
                                    level = Notification.TYPE_ERROR_MESSAGE;
                                }
                                if (failed == 1) {
                                    msg += "Failed to add license";
                                }
                                else {
                                    msg += String.format("Failed to add %d license", failed);
                                }
                            }
                            // exmsg is non-empty only when the catch ran with an exception that
                            // had a message; it is then shown as the notification's description.
                            if (exmsg != null && !exmsg.isEmpty()) {
                                LicenseWindow.this.showNotification(msg, exmsg, level);
                            }
                            else {
                                LicenseWindow.this.showNotification(msg, level);
                            }
                            ModuleAdminWindow.reloadParentMenu(LicenseWindow.this.getWindow());
                        }
                    }
                });
                thread.start();
            }
        });
        buttons.addComponent(this.clearButton);
        // Empties both inputs and disables Add and Clear, the same state as an empty text box.
        this.clearButton.addListener(new Button.ClickListener() {
            public final void buttonClick(final Button.ClickEvent event) {
                LicenseWindow.this.addButton.setEnabled(false);
                LicenseWindow.this.clearButton.setEnabled(false);
                LicenseWindow.this.licenseText.setValue("");
                LicenseWindow.this.controlNumber.setValue("");
            }
        });
        this.licenseText.addListener(new FieldEvents.TextChangeListener() {
            public final void textChange(final FieldEvents.TextChangeEvent event) {
                // Both buttons follow whether the box holds any text, so deleting all of it
                // disables them again.
                LicenseWindow.this.addButton.setEnabled(event.getText().length() > 0);
                LicenseWindow.this.clearButton.setEnabled(event.getText().length() > 0);
            }
        });
        buttons.addComponent(this.progress);
        buttons.setComponentAlignment(this.progress, Alignment.MIDDLE_RIGHT);
    }

    /**
     * Replaces all rows with one row per license from the current source, lists the applicable
     * statuses separated by commas, and then enables Remove whenever the source is XML-backed.
     */
    final void refreshTable() {
        final LicenseSourceSelector selector = this.licenseService;
        final LicenseSource source = selector.source;
        this.licenseTable.removeAllItems();

        for (final License license : source.getLicenses()) {
            final Date renewalDate = license.renewal;
            final Date now = new Date();
            final List<String> status = new ArrayList<String>();
            // !after<=>before||equal
            if (renewalDate != null && renewalDate.after(now)) {
                status.add("Not yet Valid");
            }
            else if (license.expires.before(now)) {
                status.add("Expired");
            }
            else if (source.hasActiveLicense(license)) {
                status.add("In Use");
            }
            if (!source.isValid(license)) {
                status.add("Not Valid for Host");
            }
            final String[] cells = {
                license.id,
                license.moduleClass,
                StringUtils.join(status, ", "),
                license.hostname,
                renewalDate == null? "": LicenseWindow.dateTimeFormat.format(renewalDate),
                LicenseWindow.dateTimeFormat.format(license.expires),
                LicenseWindow.toXmlString(license.licenseNode)
            };
            // Using the license ID as the item ID is what lets selectedIds and removeItem work in
            // terms of license IDs.
            this.licenseTable.addItem(cells, license.id);
        }
        // Remove is turned on for an XML source even before anything is selected; the confirmation
        // still checks selectedIds before removing.
        this.removeButton.setEnabled(source instanceof XmlLicenseSource);
    }

    /**
     * Serializes the license node to XML text for the information column; any failure is logged
     * and produces an empty cell.
     */
    private static String toXmlString(final ConfigNode node) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final XmlConfigWriter writer = new XmlConfigWriter(node);
            writer.write(out, false);
            // Strip the License element markup, leaving only its attributes
            return out.toString("UTF-8").replace("<License ", "").replace("/>", "");
        }
        catch (Exception e) {
            LicenseWindow.LOG.error("Failure serializing configuration node.", e);
            return "";
        }
    }
}
