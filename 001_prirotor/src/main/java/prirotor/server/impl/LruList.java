package prirotor.server.impl;

/**
 * A doubly linked list with a header entry, in least recently used order: the entry after the
 * header is the oldest. {@link ListNode} is a cursor into the list that stays valid while other
 * entries are added or removed.
 */
final class LruList {

    /** One entry of the list. */
    static final class Entry {
        Object element;
        Entry next;
        Entry previous;

        Entry(Object element, Entry next, Entry previous) {
            this.element = element;
            this.next = next;
            this.previous = previous;
        }
    }

    /** The header; its next entry is the first, its previous the last. */
    final Entry header = new Entry(null, null, null);

    int size = 0;

    LruList() {
        // An empty list is the header linked to itself both ways, so add and remove never meet a
        // null link.
        header.next = header.previous = header;
    }

    /** Appends an element at the end. */
    final void add(Object element) {
        addBefore(element, header);
    }

    /** Inserts an element before the given entry. */
    final Entry addBefore(Object element, Entry entry) {
        // The new entry points at its neighbours first, then the neighbours are pointed back at
        // it.
        Entry e = new Entry(element, entry, entry.previous);
        e.previous.next = e;
        e.next.previous = e;
        size++;
        return e;
    }

    /** Unlinks an entry. */
    final void removeNode(Entry e) {
        if (e == header)
            throw new java.util.NoSuchElementException();
        e.previous.next = e.next;
        e.next.previous = e.previous;
        // A removed entry keeps no links or element, so no cursor may stay on it afterwards.
        e.next = e.previous = null;
        e.element = null;
        size--;
    }

    /** Returns a cursor on the entry at the given index (the end of the list for index size). */
    final ListNode iteratorAt(int index) {
        // Index equal to size is allowed and gives a cursor on the header, where hasNext is false.
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        Entry e = header.next;
        // Walks from the front, so the cost grows with the index.
        for (int i = 0; i < index; i++)
            e = e.next;
        // Last starts as the header, so remove() before any next() throws.
        return new ListNode(e, header);
    }

    /**
     * A cursor: {@link #cursor} is the entry that {@link #next()} returns, {@link #last} the one
     * it returned last, which {@link #remove()} removes.
     */
    final class ListNode {
        Entry cursor;
        Entry last;

        ListNode(Entry cursor, Entry last) {
            this.cursor = cursor;
            this.last = last;
        }

        final boolean hasNext() {
            return cursor != header;
        }

        final Object next() {
            if (cursor == header)
                throw new java.util.NoSuchElementException();
            last = cursor;
            cursor = cursor.next;
            return last.element;
        }

        final void remove() {
            // The header as last means nothing to remove: either next() was not called or the
            // entry was already removed.
            if (last == header)
                throw new IllegalStateException();
            Entry gone = last;
            // Steps off the entry before removeNode clears its links.
            if (cursor == gone)
                cursor = gone.next;
            // Resetting last makes a second remove() without next() throw.
            last = header;
            removeNode(gone);
        }
    }
}
