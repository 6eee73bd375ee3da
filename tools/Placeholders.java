// Writes the placeholder art that is an image file: one solid shape each, with one word on the
// buttons that show no word of their own (the word is the string resource named in the table,
// from src/main/res/values). Run from the project's root: java tools/Placeholders.java
// Buttons and icons go to drawable-xhdpi (twice their size in dp); covers, papers and watermarks
// to drawable (their pixel size).
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Placeholders {

    // name, width dp, height dp, shape (r rounded rectangle, o oval), colour, word
    static final String[][] BUTTONS = {
        {"note_ic_back", "40", "24", "r", "455A64", "common_back"},
        {"note_ic_close", "40", "24", "r", "D84315", "common_close"},
        {"note_close", "40", "24", "r", "D84315", "common_close"},
        {"note_ic_ok", "40", "24", "r", "2E7D32", "common_ok"},
        {"note_ic_undo", "40", "24", "r", "3949AB", "common_undo"},
        {"note_ic_redo", "40", "24", "r", "00897B", "common_redo"},
        {"note_ic_reset", "40", "24", "r", "6D4C41", "app_setting_default_pen_reset_button"},
        {"note_ic_rotate", "40", "24", "r", "8E24AA", "common_rotate"},
        {"note_ic_add_img", "40", "24", "r", "00838F", "share_tab_picture"},
        {"note_ic_memo", "40", "24", "r", "F9A825", "salon_memo"},
        {"note_ic_tips", "40", "24", "r", "0277BD", "common_help"},
        {"note_search", "40", "24", "r", "1E88E5", "common_search"},
        {"note_search_clear", "40", "24", "r", "78909C", "board_settings_clear_now"},
        {"note_sort", "40", "24", "r", "7B1FA2", "common_sort"},
        {"note_cloud_sync", "40", "24", "r", "5E35B1", "common_sync"},
        {"note_date_search", "40", "24", "r", "0097A7", "common_date"},
        {"note_category_settings", "40", "24", "r", "EF6C00", "salon_edit"},
        {"note_item_menu", "40", "24", "r", "546E7A", "common_more"},
        {"note_rename", "40", "24", "r", "6A1B9A", "notelist_rename_view_rename"},
        {"note_arrow_left", "40", "24", "r", "546E7A", "common_prev"},
        {"note_arrow_right", "40", "24", "r", "546E7A", "login_view_next"},
        {"note_menu_edit", "40", "24", "r", "EF6C00", "salon_edit"},
        {"note_menu_share", "40", "24", "r", "1E88E5", "common_share"},
        {"note_menu_delete", "40", "24", "r", "E53935", "salon_delete"},
        {"note_ad_share", "40", "24", "r", "1E88E5", "common_share"},
        {"note_ad_download", "56", "24", "r", "43A047", "drawboard_recognition_judge_language_window_download"},
        {"trash", "32", "32", "r", "E53935", "salon_delete"},
        // the home title bar's board button: connected (on) and not (off)
        {"gallery_title_link", "40", "24", "r", "2E7D32", "settings_board_title"},
        {"gallery_title_disconnect", "40", "24", "r", "FFCDD2", "settings_board_title"},
        // the batch buttons: usable (on) and not (off)
        {"gallery_btn_share", "80", "48", "r", "1E88E5", "common_share"},
        {"gallery_btn_share_cannot", "80", "48", "r", "BBDEFB", "common_share"},
        {"gallery_btn_merge", "80", "48", "r", "8E24AA", "common_merge"},
        {"gallery_btn_merge_cannot", "80", "48", "r", "E1BEE7", "common_merge"},
        {"gallery_btn_move_to", "80", "48", "r", "00897B", "operation_move_to"},
        {"gallery_btn_move_to_cannot", "80", "48", "r", "B2DFDB", "operation_move_to"},
        {"gallery_btn_delete", "80", "48", "r", "E53935", "salon_delete"},
        {"gallery_btn_delete_cannot", "80", "48", "r", "FFCDD2", "salon_delete"},
        // the viewer's star button: starred (on) and not (off)
        {"note_star_checked", "40", "40", "o", "F9A825", "operation_star"},
        {"note_star_uncheck", "40", "40", "o", "E0E0E0", "operation_star"},
        // playback: playing shows stop, stopped shows play
        {"btn_playback_play_normal", "36", "36", "o", "1E88E5", "salon_play"},
        {"btn_playback_stop_normal", "36", "36", "r", "E53935", "common_stop"},
        // the pens
        {"note_skin_btn_home_pen", "40", "44", "r", "212121", "app_setting_default_pen"},
        {"note_skin_btn_home_pencil", "40", "44", "r", "616161", "app_setting_default_pencil"},
        {"note_skin_btn_home_gelinkpen", "40", "44", "r", "FFEB3B", "app_setting_default_marker"},
        {"note_skin_btn_home_brush", "40", "44", "r", "3E2723", "app_setting_default_brush"},
        {"note_skin_btn_home_eraser", "40", "44", "r", "F8BBD0", "pen_eraser"},
        {"note_skin_btn_home_stamp", "40", "44", "r", "80DEEA", "salon_stamp"},
        // the stamp panel's camera and album stickers, the paper tab's more papers
        {"stamp_category_custom1", "38", "38", "r", "90CAF9", "common_camera"},
        {"stamp_category_custom2", "38", "38", "r", "A5D6A7", "common_album"},
        {"item_paper_more", "22", "30", "r", "CFD8DC", "common_more"},
        // the sign-in buttons of other accounts
        {"wechat_log_icon", "44", "44", "r", "09BB07", "share_wechat"},
        {"qq_log_icon", "44", "44", "r", "12B7F5", "share_qq"},
        {"facebook_log_icon", "44", "44", "r", "3B5998", "share_facebook"},
        {"google_log_icon", "44", "44", "r", "DB4437", "user_info_Google_account_unbind1"},
        // the home screen's card that makes a notebook
        {"category_add", "130", "180", "r", "C8E6C9", "notebook_create_notebook"},
        // the profile's account-binding row: each platform bound (little) and not (gray)
        {"icon_little_phone", "48", "24", "r", "F57C00", "user_info_phone"},
        {"icon_gray_phone", "48", "24", "r", "FFE0B2", "user_info_phone"},
        {"icon_little_mail", "48", "24", "r", "2892FF", "user_info_email"},
        {"icon_gray_mail", "48", "24", "r", "BBDEFB", "user_info_email"},
        {"icon_little_wechat", "48", "24", "r", "09BB07", "share_wechat"},
        {"icon_gray_wechat", "48", "24", "r", "C8E6C9", "share_wechat"},
        {"icon_little_qq", "48", "24", "r", "12B7F5", "share_qq"},
        {"icon_gray_qq", "48", "24", "r", "B3E5FC", "share_qq"},
        {"icon_little_facebook", "48", "24", "r", "3B5998", "share_facebook"},
        {"icon_gray_facebook", "48", "24", "r", "C5CAE9", "share_facebook"},
        {"icon_little_google", "48", "24", "r", "DB4437", "user_info_Google_account_unbind1"},
        {"icon_gray_google", "48", "24", "r", "FFCDD2", "user_info_Google_account_unbind1"},
    };

    // the Me tab's row icons, shapes with no word beside their rows' titles: name, shape, colour
    static final String[][] ICONS = {
        {"setting_icon_board", "r", "455A64"},
        {"setting_icon_app", "o", "1E88E5"},
        {"setting_icon_feedback", "r", "F9A825"},
        {"setting_icon_tutorials", "o", "8E24AA"},
        {"setting_icon_support", "r", "D84315"},
    };

    // the notebook covers, cover N and gallery_cover N alike: name, colour
    static final String[] COVERS = {"5C6BC0", "26A69A", "EC407A", "8D6E63", "42A5F5", "66BB6A",
        "78909C", "AB47BC", "C0CA33"};

    // the papers, tile item_paper_drawing N (stamp panel, paper tab), page background_N and card
    // item_background_gallery_N alike: light, each its own; N = 0 (paper type 5, a new note's) white
    static final String[] PAPERS = {"FFFFFF", "C8E6C9", "BBDEFB", "F8BBD0", "D7CCC8", "E1BEE7",
        "B2EBF2", "FFE0B2", "DCEDC8", "CFD8DC"};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> strings = new HashMap<>();
        Pattern string = Pattern.compile("<string name=\"(\\w+)\"[^>]*>([^<]*)</string>");
        for (File values : new File("src/main/res/values").listFiles()) {
            Matcher m = string.matcher(Files.readString(values.toPath()));
            while (m.find()) {
                strings.put(m.group(1), m.group(2).replace("\\'", "'"));
            }
        }
        for (String[] b : BUTTONS) {
            String word = strings.get(b[5]);
            if (word == null) {
                throw new IllegalStateException("no string " + b[5]);
            }
            write("drawable-xhdpi", b[0], 2 * Integer.parseInt(b[1]), 2 * Integer.parseInt(b[2]),
                    b[3].equals("o"), b[4], word);
        }
        for (String[] icon : ICONS) {
            write("drawable-xhdpi", icon[0], 80, 80, icon[1].equals("o"), icon[2], null);
        }
        for (int i = 0; i < PAPERS.length; i++) {
            write("drawable", "item_paper_drawing_" + i, 54, 76, false, PAPERS[i], null);
            write("drawable", "background_" + i, 1080, 1512, false, PAPERS[i], null);
            write("drawable", "item_background_gallery_" + i, 145, 185, false, PAPERS[i], null);
        }
        // the white tile is framed in grey, so that it shows on its light strip
        Path white = Path.of("src/main/res/drawable/item_paper_drawing_0.png");
        BufferedImage tile = ImageIO.read(white.toFile());
        Graphics2D frame = tile.createGraphics();
        frame.setColor(new Color(0xBDBDBD));
        frame.drawRect(0, 0, tile.getWidth() - 1, tile.getHeight() - 1);
        frame.dispose();
        ImageIO.write(tile, "png", white.toFile());
        for (int i = 0; i < COVERS.length; i++) {
            write("drawable", "cover" + (i + 1), 195, 264, false, COVERS[i], null);
            write("drawable", "gallery_cover" + (i + 1), 195, 264, false, COVERS[i], null);
        }
        // the watermark a saved picture is laid on (its page at 20,20): a white frame, as a JPEG
        // has no transparency, and the mark one grey bar in the foot's margin
        for (String language : new String[] {"en", "cn"}) {
            BufferedImage mark = new BufferedImage(1120, 1680, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = mark.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 1120, 1680);
            g.setColor(new Color(0xCECECE));
            g.fillRect(820, 1572, 280, 80);
            g.dispose();
            ImageIO.write(mark, "png", new File("src/main/res/drawable/img_watermark_for_pic_" + language + ".png"));
        }
    }

    static void write(String folder, String name, int w, int h, boolean oval, String colour,
            String word) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Color fill = new Color(Integer.parseInt(colour, 16));
        g.setColor(fill);
        if (oval) {
            g.fillOval(0, 0, w, h);
        } else if (word == null) {
            g.fillRect(0, 0, w, h);
        } else {
            g.fillRoundRect(0, 0, w, h, h / 2, h / 2);
        }
        if (word != null) {
            // dark words on light shapes, white on the others
            double light = (0.299 * fill.getRed() + 0.587 * fill.getGreen() + 0.114 * fill.getBlue())
                    / 255;
            g.setColor(light > 0.6 ? new Color(0x212121) : Color.WHITE);
            int room = (int) (w * (oval ? 0.74 : 0.88));
            float size = h * 0.5f;
            Font font;
            do {
                font = new Font("DejaVu Sans Condensed", Font.BOLD, 1).deriveFont(size);
                size -= 0.5f;
            } while (g.getFontMetrics(font).stringWidth(word) > room);
            g.setFont(font);
            java.awt.FontMetrics fm = g.getFontMetrics();
            g.drawString(word, (w - fm.stringWidth(word)) / 2f,
                    (h - fm.getAscent() - fm.getDescent()) / 2f + fm.getAscent());
        }
        g.dispose();
        Path out = Path.of("src/main/res", folder, name + ".png");
        Files.createDirectories(out.getParent());
        ImageIO.write(image, "png", out.toFile());
    }
}
