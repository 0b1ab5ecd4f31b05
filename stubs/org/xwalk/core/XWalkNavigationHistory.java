/*
 * Stand-in for the Crosswalk web engine (org.xwalk.core, not served on any registry reached here):
 * the URLs an XWalkView loaded, oldest first.
 */
package org.xwalk.core;

import java.util.List;

public class XWalkNavigationHistory {
    private final List<String> urls;

    XWalkNavigationHistory(List<String> urls) {
        this.urls = urls;
    }

    public int getCurrentIndex() {
        return urls.size() - 1;
    }

    public Item getItemAt(int index) {
        return new Item(urls.get(index));
    }

    /** Forgets every entry but the current one, as WebView.clearHistory does. */
    public void clear() {
        if (urls.size() > 1) {
            urls.subList(0, urls.size() - 1).clear();
        }
    }

    public static class Item {
        private final String url;

        Item(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
