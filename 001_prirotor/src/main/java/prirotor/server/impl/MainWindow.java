/*
 * Builds the main administration window. A header with a title and logo sits on top, an accordion
 * of link tabs sits on the left, and a pane on the right holds Reload and View Only buttons above
 * an embedded browser frame. The links do not navigate by themselves. Each one points at "#" and
 * stores its real target as data, and a click listener on each tab's layout reads that target and
 * loads it into the frame. buildAccordion creates one fixed tab of server links plus one tab per
 * started module, sorted by display name, and calling it again rebuilds the tabs.
 */
package prirotor.server.impl;

import com.vaadin.event.LayoutEvents;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MainWindow extends Window {

    private final ModuleManager moduleManager;

    /**
     * Not final, because buildAccordion creates it on its first call and reuses it after that.
     */
    private Accordion accordion;
    /**
     * Declared before statusFrame is assigned. This works because statusFrame is only read when a
     * click happens, and by then the constructor has set it.
     */
    private final LayoutEvents.LayoutClickListener linkClickListener
            = new LayoutEvents.LayoutClickListener() {
                @Override
                public final void layoutClick(LayoutEvents.LayoutClickEvent event) {
                    Component c = event.getClickedComponent();
                    if (c instanceof Link) {
                        Link link = (Link) c;
                        String target = (String) link.getData();
                        statusFrame.setSource(new ExternalResource(target));
                    }
                }
            };

    private final Embedded statusFrame;

    public MainWindow(ModuleManager moduleManager) {
        super("Exampleco Server Administration");
        setName("main");
        this.moduleManager = moduleManager;
        // Must run before the accordion is added further down, because the accordion is null until
        // buildAccordion creates it.
        buildAccordion();

        // The frame starts on the same page as the "Server Status" link.
        statusFrame = new Embedded(null, new ExternalResource("../vaadin/admin__server_status"));

        statusFrame.setSizeFull();
        // The browser type makes the frame load the URL as a separate page inside the window.
        statusFrame.setType(Embedded.TYPE_BROWSER);
        VerticalLayout vl = new VerticalLayout();

        vl.setSizeFull();
        setContent(vl);

        HorizontalLayout header = new HorizontalLayout();
        header.setWidth("100%");
        header.setMargin(true);
        vl.addComponent(header);

        Label h1 = new Label("Exampleco Server Administration");
        h1.addStyleName("h1 color");
        header.addComponent(h1);
        header.setComponentAlignment(h1, Alignment.MIDDLE_LEFT);

        Embedded logo = new Embedded(null, new ExternalResource("../access/shared/images/qliklogo.png"));
        header.addComponent(logo);
        header.setComponentAlignment(logo, Alignment.MIDDLE_RIGHT);

        HorizontalLayout hl = new HorizontalLayout();
        hl.setSizeFull();
        vl.addComponent(hl);
        // The header keeps its natural height and this row takes all the remaining height.
        vl.setExpandRatio(hl, 1);

        hl.addComponent(accordion);

        VerticalLayout vl2 = new VerticalLayout();
        vl2.setSizeFull();
        hl.addComponent(vl2);
        // The accordion is fixed at 300px wide, so the right pane takes the rest of the width.
        hl.setExpandRatio(vl2, 1);

        HorizontalLayout buttonLayout = new HorizontalLayout();
        buttonLayout.addStyleName("mainPageButtonLayout");
        buttonLayout.setWidth("100%");
        buttonLayout.setMargin(true);
        buttonLayout.setSpacing(true);
        vl2.addComponent(buttonLayout);

        final Button reload = new Button("Reload");
        reload.setIcon(new ExternalResource("../access/shared/images/reload.png"));
        buttonLayout.addComponent(reload);
        buttonLayout.setComponentAlignment(reload, Alignment.MIDDLE_LEFT);

        final Button viewOnly = new Button("View Only This Page");
        viewOnly.setIcon(new ExternalResource("../access/shared/images/fullscreen.png"));
        buttonLayout.addComponent(viewOnly);
        buttonLayout.setComponentAlignment(viewOnly, Alignment.MIDDLE_LEFT);

        // viewOnly takes all the spare width, so both buttons stay at the left end, next to each
        // other.
        buttonLayout.setExpandRatio(viewOnly, 1);

        vl2.addComponent(statusFrame);
        vl2.setExpandRatio(statusFrame, 1);

        // One listener serves both buttons and tells them apart by comparing the button object.
        Button.ClickListener reloadListener = new Button.ClickListener() {
            @Override
            public final void buttonClick(Button.ClickEvent event) {
                if (event.getButton() == reload) {
                    // Repainting the embedded component makes the client reload the frame's
                    // current page.
                    statusFrame.requestRepaint();
                } else if (event.getButton() == viewOnly) {
                    // Opens the page currently shown in the frame directly in this window, without
                    // the surrounding layout.
                    open(statusFrame.getSource());
                }
            }
        };
        reload.addListener(reloadListener);
        viewOnly.addListener(reloadListener);
    }

    /**
     * A second call does not create a new accordion. It clears the existing tabs and rebuilds
     * them, so module changes appear without recreating the window.
     */
    final void buildAccordion() {
        if (accordion == null) {
            accordion = new Accordion();
            accordion.setWidth("300px");
            accordion.setHeight("100%");
        } else {
            accordion.removeAllComponents();
        }

        VerticalLayout generalLinks = new VerticalLayout();
        // The click listener sits on the layout rather than on each link, so links added to this
        // tab need no listener of their own.
        generalLinks.addListener(linkClickListener);
        generalLinks.setMargin(true);
        generalLinks.setSpacing(true);
        generalLinks.addComponent(createLink("Server Status", "../vaadin/admin__server_status", "../access/shared/images/messagebox_info.png"));
        generalLinks.addComponent(createLink("Documentation", "../server/docs/index.html", "../access/shared/images/help.png"));
        generalLinks.addComponent(createLink("Server Settings", "../vaadin/admin__server_settings", "../access/shared/images/settings.png"));
        generalLinks.addComponent(createLink("License Administration", "../vaadin/admin__licenses", "../access/shared/images/license.png"));
        generalLinks.addComponent(createLink("Module Administration", "../vaadin/admin__modules", "../access/shared/images/module.png"));
        generalLinks.addComponent(createLink("View Log", "../vaadin/admin__logs", "../access/shared/images/log.png"));
        generalLinks.addComponent(createLink("Service Administration", "../vaadin/admin__meta", "../access/shared/images/service.png"));
        generalLinks.addComponent(createLink("PriroTor on the Web", "http://www.exampleco.example/", "../access/shared/images/www.png"));

        accordion.addTab(generalLinks, "Server Administration");

        // Sorting happens on a copy, so the collection returned by the module manager is not
        // reordered.
        List<ModuleHolder> sorted = new ArrayList<>();
        sorted.addAll(moduleManager.getModules());
        Collections.sort(sorted, new Comparator<ModuleHolder>() {
            @Override
            public final int compare(ModuleHolder h1, ModuleHolder h2) {
                return h1.getDisplayName().compareTo(h2.getDisplayName());
            }

        });
        for (ModuleHolder holder : sorted) {
            // Modules that have not started get no tab.
            if (!holder.started) {
                continue;
            }

            VerticalLayout vl = new VerticalLayout();
            vl.addListener(linkClickListener);
            vl.setMargin(true);
            vl.setSpacing(true);
            // Link targets are resolved through ModuleServlet with the module name. Icon paths are
            // joined onto "../" plus the module name, so they are relative to that module.
            for (DocLink dl : holder.module.getResources()) {
                vl.addComponent(createLink(dl.title, ModuleServlet.resolveLink(holder.getName(), dl.url),
                        ModuleServlet.joinUrl(
                                "../" + holder.getName(),
                                dl.icon)));

            }
            accordion.addTab(vl, holder.getDisplayName());
        }
    }

    private static Link createLink(String title, String target, String icon) {
        // The "#" href stops the browser from leaving the page, and the real target travels in the
        // component data for the layout click listener.
        Link ret = new Link(title, new ExternalResource("#"));
        ret.setData(target);
        ret.setIcon(new ExternalResource(icon));
        return ret;
    }

}
