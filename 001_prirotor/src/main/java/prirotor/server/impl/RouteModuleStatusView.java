/*
 * Renders the route module's status page as a Vaadin panel. It shows the module version, then the
 * scheme names and alias descriptions from the module's RoutingSchemes, each as a sorted XHTML
 * bullet list. buildContent adds each heading and label in page order. It leaves out the Schemes
 * and Scheme Aliases sections when the registry has nothing to show.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.routemodule.RouteModule1;

/**
 * Show the status of the route module.
 */
public final class RouteModuleStatusView extends ModelPanel
{
  public RouteModuleStatusView(final RouteModule1 model)
  {
    super(model, "module_status", "Route Module Status");
  }

  private static String buildSchemesList(final RoutingSchemes schemes)
  {
    final StringBuilder b = new StringBuilder();

    b.append("<ul>");

    // The names are copied into a new list so they can be sorted without touching the registry's
    // own collection, e.g. "car", "bike" is shown as bike then car.
    final ArrayList<String> names = new ArrayList<String>();

    names.addAll(schemes.getSchemeNames());

    Collections.sort(names);

    for (final String name : names)
      b.append("<li>").append(name).append("</li>");

    b.append("</ul>");

    return b.toString();
  }

  private static String buildAliasesList(final RoutingSchemes schemes)
  {
    final StringBuilder b = new StringBuilder();

    b.append("<ul>");

    final Collection<AliasEntry> aliases = schemes.aliases.get().getAliases();
    final ArrayList<String> aliasNames = new ArrayList<String>();

    // Each alias becomes one line such as "fast alias for car". The lines are sorted as whole
    // strings, so the order follows the alias name first.
    for (final AliasEntry alias : aliases)
      aliasNames.add(alias.alias + " alias for " + alias.aliasFor);

    Collections.sort(aliasNames);

    for (final String name : aliasNames)
      b.append("<li>").append(name).append("</li>");

    b.append("</ul>");

    return b.toString();
  }

  @Override
  public final void buildContent(final @NonNull NormalServerModule servMod,
                                    final @NonNull VerticalLayout panel)
  {
    // The cast requires that this panel was built for a RouteModule1; any other module type throws
    // ClassCastException here.
    final RouteModule1 model = (RouteModule1) servMod;

    final RoutingSchemes registry = model.routeRegistry;

    // Information
    panel.addComponent(ServiceSelectWindow.createHeading1("Route Module Status"));
    panel.addComponent(ServiceSelectWindow.createHeading2("Information"));

    panel.addComponent(new Label(
        "<ul>" +
          "<li>Module Version: " + RouteModule1.getVersion() + "</li>" +
        "</ul>", Label.CONTENT_XHTML));


    // Schemes
    if (!registry.getSchemeNames().isEmpty())
    {
      panel.addComponent(ServiceSelectWindow.createHeading2("Schemes"));

      panel.addComponent(new Label( buildSchemesList(registry), Label.CONTENT_XHTML));
    }

    // Aliases
    if (!registry.aliases.get().getAliases().isEmpty())
    {
      panel.addComponent(ServiceSelectWindow.createHeading2("Scheme Aliases"));

      panel.addComponent(new Label( buildAliasesList(registry), Label.CONTENT_XHTML));
    }
  }
}
