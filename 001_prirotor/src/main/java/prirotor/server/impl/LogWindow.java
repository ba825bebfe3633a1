/*
 * Shows the log files found under the server's root "logs" directory in a read-only text area. A
 * combo box lists the file names. Choosing one reads that whole file as UTF-8 and shows it. The
 * file list is rebuilt each time the window is painted, and the current selection is kept when
 * that file still exists. Otherwise the selection moves to the first file, or the view is cleared
 * when there are no files.
 */
package prirotor.server.impl;

import com.vaadin.data.Property;
import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.PaintTarget;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.log4j.Logger;

public final class LogWindow extends Window {

    private static final Logger log = Logger.getLogger(
            "prirotor.server.admin.LogWindow");

    private final ComboBox logSelector;
    private final TextArea logView;

    private final File logDir;

    public LogWindow(PriroTorServer server) {
        super("View Log");
        setName("logs");

        // Every log path is resolved against this directory, so the combo box holds bare file
        // names only.
        this.logDir = new File(server.rootDir, "logs");

        logView = new TextArea();
        logView.addStyleName("viewLog");
        logView.setReadOnly(true);
        logView.setSizeFull();

        logSelector = new ComboBox();
        // Immediate mode with no typing, no invalid values and no null choice means the user can
        // only pick a listed file, and each pick reaches the server at once.
        logSelector.setImmediate(true);
        logSelector.setInvalidAllowed(false);
        logSelector.setNullSelectionAllowed(false);
        logSelector.setTextInputAllowed(false);

        Label now = new Label("Now viewing:");

        logSelector.addListener(new Property.ValueChangeListener() {
            @Override
            public final void valueChange(Property.ValueChangeEvent ev) {
                String setTo = (String) logSelector.getValue();
                // The value can still be null, for example before the first paint fills the list,
                // and then nothing is loaded.
                if (setTo != null) {
                    File toLoad = new File(logDir, setTo);
                    try {
                        showText(readFile(toLoad));
                    } catch (IOException ex) {
                        log.error("Failed to read log file.", ex);
                        showNotification("Failed to read log file<br/>",
                                ex.getMessage(), Window.Notification.TYPE_ERROR_MESSAGE);
                    }
                }
            }

        });

        HorizontalLayout hl = ServiceSelectWindow.wrapInHorizontal(now,
                logSelector);

        Label h1 = ServiceSelectWindow.createHeading1("Server Logs");

        VerticalLayout vl = ServiceSelectWindow.wrapInVertical(h1, hl, logView);
        setContent(vl);
        vl.setExpandRatio(logView, 1);
        vl.setMargin(true);
        vl.setSizeFull();
    }

    private static String readFile(File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the stream even when reading fails. The bytes are decoded as
        // UTF-8.
        try ( BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops the line terminators, so every line, including a final one
                // without a terminator, ends with "\n".
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    private void showText(String text) {
        // The area is made writable only for the update, because a read-only field rejects
        // setValue.
        logView.setReadOnly(false);
        logView.setValue(text);
        logView.setReadOnly(true);
    }

    // Refreshes the list of log files on every repaint, keeping the current selection if it still exists
    @Override
    public final synchronized void paintContent(PaintTarget pt) throws PaintException {
        String old = (String) logSelector.getValue();
        if (old == null) {
            // On the first paint nothing is selected yet, so "main.log" is preferred when it
            // exists.
            old = "main.log";
        }

        List<String> logFiles = LogListServlet.listLogFiles(logDir);
        logSelector.removeAllItems();
        for (String logFile : logFiles) {
            logSelector.addItem(logFile);
        }
        // For example, if "old.log" was selected and has since been deleted, the first listed file
        // is selected instead, and the listener loads it.
        if (logSelector.getItem(old) == null) {
            if (logFiles.isEmpty()) {
                showText("");
            } else {
                logSelector.setValue(logFiles.get(0));
            }
        } else {
            logSelector.setValue(old);
        }
        // The superclass paints after the list has been rebuilt, so the client receives the fresh
        // items.
        super.paintContent(pt);
    }

}
