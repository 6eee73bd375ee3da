/*
 * Plain stand-in of the vendor's web pages (not a copy of them): answers, in this process through
 * LocalServers, the pages the app opens in its web views (store tab, browser, support page) with
 * small HTML pages of its own, for the hosts the app names:
 *   /vendor-h5-store/index.html       the store (store.vendor.example, sftdev.vendor.example in
 *                                     debug); it links to the product page
 *   /market/products/rowrite          the product page, "learn more" (app.vendor.example,
 *                                     staging.vendor.example)
 *   /user/privacy                     the privacy policy (download.vendor.example, staging...)
 *   /Vendor-User-Agreement            the user agreement (www.vendor.example, or the pre-release
 *                                     site AppConfig.getServerUrl, qa.server.example by default)
 *   /information-newslist-rowrite     the tutorials (news list)
 *   /user/help                        the help page (download.vendor.example, dev.vendor.example)
 *   /help/LANGUAGE-REGION.html        the help and support page whose address the account server
 *                                     gives (/user/help on dev.service.example and
 *                                     download.service.example)
 * Any other path is answered 404 with a page titled "404 Not Found", as a web server does.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PageServer implements LocalServers.Host {

    public static final String[] HOSTS = {"store.vendor.example", "sftdev.vendor.example",
            "app.vendor.example", "staging.vendor.example", "download.vendor.example", "dev.vendor.example",
            "www.vendor.example", "qa.server.example",
            "dev.service.example/help", "download.service.example/help"};

    private static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/vendor-h5-store/index.html", page("Store",
                "<a href=\"https://app.vendor.example/market/products/rowrite\">RoWrite writing board</a>"));
        PAGES.put("/market/products/rowrite", page("RoWrite writing board", "Write on paper, keep it in the app."));
        PAGES.put("/user/privacy", page("Privacy Policy", "What the app keeps and why."));
        PAGES.put("/Vendor-User-Agreement", page("User Agreement", "The terms of use."));
        PAGES.put("/information-newslist-rowrite", page("Tutorials", "How to connect the board and write."));
        PAGES.put("/user/help", page("Help", "Questions and answers."));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
    }

    @Override
    public LocalServers.Response answer(LocalServers.Request request) {
        if (!"GET".equals(request.method)) {
            return LocalServers.Response.status(405);
        }
        String html = PAGES.get(request.path);
        if (html == null && request.path.startsWith("/help/") && request.path.endsWith(".html")) {
            html = page("Help and support", "Ask us anything.");
        }
        if (html == null) {
            return new LocalServers.Response(404, "text/html; charset=utf-8",
                    page("404 Not Found", request.path).getBytes(StandardCharsets.UTF_8));
        }
        return new LocalServers.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
