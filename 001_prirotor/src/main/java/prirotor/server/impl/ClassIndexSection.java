package prirotor.server.impl;

import prirotor.ClassObject;

/**
 * Builds the dataset info table that opens a dynamic cluster record.
 */
final class ClassIndexSection {

    private ClassIndexSection() {
    }

    /**
     * Returns a table of the dataset info item class with the extent of the dynamic data as items
     * 0 to 3 (read as minimum x, maximum x, minimum y, maximum y) and a fifth item 0, because a
     * reader needs at least five items.
     */
    static DataObjectRow create(ClassObject infoItemClass, int minX, int maxX, int minY, int maxY) {
        DataObjectRow row = new DataObjectRow(infoItemClass);
        row.setCount(5);
        // Column 0 of the item class must be stored as int[], or this cast fails.
        int[] items = (int[]) row.columns[0];
        items[0] = minX;
        items[1] = maxX;
        items[2] = minY;
        items[3] = maxY;
        // Item 4 carries no meaning. It is there only to reach the five items a reader needs.
        items[4] = 0;
        return row;
    }
}
