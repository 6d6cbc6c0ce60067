/*
 * Lets content hand out a Share: a link and title pair fixed at construction, with neither value
 * checked.
 */
package com.obdaro.mlndata.content.impl;

/** Content the user can share as a link. */
public interface Shareable {

    Share getShare();

    class Share {

        private final String link;
        private final String title;

        public Share(String link, String title) {
            this.link = link;
            this.title = title;
        }

        public String getLink() {
            return link;
        }

        public String getTitle() {
            return title;
        }
    }
}
