package com.calnefen.rydrawing.operation;

/**
 * The operation cards of the settings tab's banner, as the server lists them: each an image, the
 * page it links to and that page's title.
 */
public class OperationCardInfo {

    public Data[] data;

    public static class Data {
        public String image;
        public String link;
        public String title;
    }
}
