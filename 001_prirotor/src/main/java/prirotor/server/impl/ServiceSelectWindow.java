/*
 * Modal two-list dialog for choosing the services a key may use, plus static layout helpers used
 * by other panels. The left list shows available service ids, expanded with derived forms of
 * versioned ids, and hides any id already covered by a service in the right list; arrow buttons
 * move selected entries between the lists. The available list is a FilteredServiceContainer that
 * refilters whenever the allowed list's items change, so a move updates both sides at once. Done
 * hands every id in the allowed list to the SelectionCallback and closes the window; Cancel closes
 * it without calling back.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;

public class ServiceSelectWindow extends Window {

    private final ListSelect availableList;
    private final ListSelect allowedList;
    private final SelectionCallback callback;

    /**
     * Called once with all services left in the allowed list when Done is pressed.
     */
    public interface SelectionCallback {
        void onSelected(final Set<String> selectedServices);
    }

    public ServiceSelectWindow(final String windowTitle,
                               final ServiceMap serviceMap,
                               final Set<String> userServices,
                               final Set<String> allServices,
                               final SelectionCallback selectionCallback) {

        super(windowTitle);
        setModal(true);
        center();
        setWidth("70%");
        final VerticalLayout wrapper = new VerticalLayout();
        wrapper.setSpacing(true);
        this.callback = selectionCallback;

        // Both lists are multi-select with no null selection, so their value is a Set, possibly
        // empty.
        allowedList = new ListSelect("Allowed Services");
        allowedList.setWidth("100%");
        allowedList.setRows(20);
        allowedList.setImmediate(true);
        allowedList.setNullSelectionAllowed(false);
        allowedList.setMultiSelect(true);

        availableList = new ListSelect("Available Services");
        availableList.setWidth("100%");
        availableList.setRows(20);
        availableList.setImmediate(true);
        availableList.setNullSelectionAllowed(false);
        availableList.setMultiSelect(true);

        // Preselected services are shown in alphabetical order.
        final List<String> userServicesList = new ArrayList<>(userServices);
        Collections.sort(userServicesList);

        final Set<String> availableServices = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        availableServices.addAll(allServices);

        // Each versioned id contributes its full form plus the two forms ArtifactIds derives from
        // it; duplicates collapse in the set.
        for (String id : allServices) {
            if (ArtifactIds.isVersioned(id)) {
                availableServices.add(ArtifactIds.shortenVersion(id));
                availableServices.add(ArtifactIds.stripVersion(id));
            }
        }

        for (String userService : userServicesList) {
            allowedList.addItem(userService);
        }

        // available services hide everything already covered by an allowed service
        availableList.setContainerDataSource(new FilteredServiceContainer(new TreeSet<>(availableServices),
                                                                          (IndexedContainer) allowedList.getContainerDataSource(),
                                                                          new Container.Filter() {
                                                                              @Override
                                                                              public boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException {

                                                                                  // An id is hidden as soon as any allowed service
                                                                                  // covers it, as judged by serviceMap.covers; the
                                                                                  // allowed container is read on each call, so the
                                                                                  // result follows its current contents.
                                                                                  for (final Object service : allowedList.getContainerDataSource().getItemIds()) {
                                                                                      if (serviceMap.covers((String) service, (String) itemId)) { return false; }
                                                                                  }
                                                                                  return true;
                                                                              }

                                                                              @Override
                                                                              public boolean appliesToProperty(final Object propertyId) {

                                                                                  return true;
                                                                              }
                                                                          }));

        final ServiceSelectWindow self = this;
        // Filled only when Done is pressed.
        final Set<String> selectedServices = new HashSet<>();
        final Button writeButton = new Button("Done");
        writeButton.addStyleName("default");
        writeButton.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {

                // All entries in the allowed list are returned, not just highlighted ones.
                for (final Object service : allowedList.getItemIds()) {
                    if (service instanceof String) {
                        selectedServices.add((String) service);
                    }
                }

                callback.onSelected(selectedServices);

                // The window closes itself only if it is still attached to a parent window.
                final Window w = self.getParent();
                if (w != null) { w.removeWindow(self); }
            }
        });

        final Button cancelButton = new Button("Cancel");
        cancelButton.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {

                final Window w = self.getParent();
                if (w != null) { w.removeWindow(self); }
            }
        });


        // Enter triggers Done and Escape triggers Cancel.
        writeButton.setClickShortcut(KeyCode.ENTER);
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        final HorizontalLayout buttons = wrapInHorizontal(writeButton, cancelButton);

        final Button addBtn = new Button("-->");
        addBtn.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {

                // In multi-select mode the value is a Set of selected ids; adding an id already in
                // the allowed list leaves it unchanged, and the resulting item-set change hides
                // the new entries from the available list.
                if (availableList.getValue() instanceof Set) {
                    for (final String selected : (Set<String>) availableList.getValue()) {
                        allowedList.addItem(selected);
                    }
                }
            }
        });

        final Button removeBtn = new Button("<--");
        removeBtn.addListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {

                // Removed ids reappear on the left only if they are among the available services
                // and no remaining allowed service covers them.
                if (allowedList.getValue() instanceof Set) {
                    for (final String selected : (Set<String>) allowedList.getValue()) {
                        allowedList.removeItem(selected);
                    }
                }
            }
        });

        final VerticalLayout buttonWrapper = new VerticalLayout();
        buttonWrapper.setWidth("50px");
        buttonWrapper.addComponent(addBtn);
        buttonWrapper.addComponent(removeBtn);

        final HorizontalLayout lists = new HorizontalLayout();
        lists.setSizeFull();

        lists.addComponent(availableList);
        lists.addComponent(buttonWrapper);
        lists.addComponent(allowedList);
        lists.setComponentAlignment(buttonWrapper, Alignment.MIDDLE_CENTER);
        // Both lists share the spare width equally while the arrow column keeps its fixed 50
        // pixels.
        lists.setExpandRatio(availableList, 1);
        lists.setExpandRatio(buttonWrapper, 0);
        lists.setExpandRatio(allowedList, 1);

        wrapper.addComponent(lists);
        wrapper.addComponent(buttons);
        wrapper.setComponentAlignment(buttons, Alignment.MIDDLE_RIGHT);
        addComponent(wrapper);
    }

    /**
     * Indexed container over the available ids whose filter is re-run whenever the allowed
     * container adds or removes items.
     */
    static final class FilteredServiceContainer extends IndexedContainer {

        FilteredServiceContainer(@NonNull final Collection<String> services,
                                 @NonNull final IndexedContainer allowed,
                                 @NonNull final Container.Filter filter) {
            // Ids are added in the collection's iteration order, so the sorted TreeSet passed in
            // keeps the list alphabetical.
            super(services);

            // re-apply the filter whenever the allowed set changes
            allowed.addListener(new Container.ItemSetChangeListener() {
                @Override
                public void containerItemSetChange(final Container.ItemSetChangeEvent event) {

                    filterAll();
                }
            });

            // Adding the filter also applies it right away, so ids covered by the initial allowed
            // services are hidden from the start.
            addContainerFilter(filter);
        }

    }

    /**
     * Turns on spacing and appends the components in argument order; the wrap helpers below build
     * on it.
     */
    public static void addComponentsTo(final AbstractOrderedLayout layout, final Component... components) {
        layout.setSpacing(true);
        for (final Component component : components) {
            layout.addComponent(component);
        }
    }

    public static HorizontalLayout wrapInHorizontal(final Component... components) {
        final HorizontalLayout layout = new HorizontalLayout();
        addComponentsTo(layout, components);
        return layout;
    }

    public static VerticalLayout wrapInVertical(final Component... components) {
        final VerticalLayout layout = new VerticalLayout();
        addComponentsTo(layout, components);
        return layout;
    }

    /**
     * Clicking a collapsed node that has children expands it; clicks never collapse a node, and
     * leaves are ignored.
     */
    public static void addExpandOnClick(final Tree tree) {
        tree.addListener(new ItemClickEvent.ItemClickListener() {
            private Tree expandTree;
            {
                this.expandTree = tree;
            }

            @Override
            public void itemClick(final ItemClickEvent event) {
                final Object itemId = event.getItemId();
                if (expandTree.hasChildren(itemId) && !expandTree.isExpanded(itemId)) {
                    expandTree.expandItem(itemId);
                }
            }
        });
    }

    /**
     * Label styled with h1; createHeading2 below does the same with h2.
     */
    public static Label createHeading1(final String text) {
        final Label label = new Label(text);
        label.addStyleName("h1");
        return label;
    }

    public static Label createHeading2(final String text) {
        final Label label = new Label(text);
        label.addStyleName("h2");
        return label;
    }
}
