/*
 * Hooks for widget handling whose default implementations do nothing, and processWidget returns
 * null, so implementers override only the hooks they need.
 */
package sk.dorvedor.slideshow;

import java.sql.SQLException;

import sk.dorvedor.slideshow.database.entity.Item;

public interface WidgetHelper {

    default void showWidgetConfigure(int appWidgetId) {
    }

    default Integer processWidget(Long itemId, Item item, String widgetProvider) throws SQLException {
        return null;
    }

    default void writeAppWidgetOptions(StringBuilder builder, String widgetProvider) {
    }

}
