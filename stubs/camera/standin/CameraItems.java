/*
 * Part of the camera stand-in (stubs/camera): not the camera's code, but a plain replacement
 * written from what the app sends and reads. The items the camera holds: pictures and videos with
 * their bytes and the upload status the app last sent for each.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class CameraItems {

    public static class Item {
        public final String id;
        public final String fileName;
        public final byte[] data;
        public volatile String status;
        public volatile Integer amountUploaded;
        public volatile Boolean allDone;

        Item(String id, String fileName, byte[] data) {
            this.id = id;
            this.fileName = fileName;
            this.data = data;
        }

        public boolean isVideo() {
            return fileName.toUpperCase().endsWith(".MP4");
        }
    }

    private final List<Item> items = new ArrayList<>();
    private int nextId = 1;

    public synchronized Item add(String fileName, byte[] data) {
        Item item = new Item(String.valueOf(nextId++), fileName, data);
        items.add(item);
        return item;
    }

    public synchronized List<Item> list() {
        return new ArrayList<>(items);
    }

    public synchronized Item find(String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public synchronized Item findByName(String fileName) {
        for (Item item : items) {
            if (item.fileName.equals(fileName)) {
                return item;
            }
        }
        return null;
    }

    public synchronized boolean remove(Item item) {
        return items.remove(item);
    }

    public synchronized void clear() {
        items.clear();
    }

    /**
     * Items whose upload the app has not finished.
     */
    public synchronized int pending() {
        int pending = 0;
        for (Item item : items) {
            if (!"uploadDone".equals(item.status)) {
                pending++;
            }
        }
        return pending;
    }
}
