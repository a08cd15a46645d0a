package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a player's 25x25 avatar. Ids above 11 are custom avatars kept in the
 * client's image cache (asked from the server once); a negative id is the same
 * avatar under the pig-head item.
 */
public final class AvatarRenderer {

    public static int avatarWidth() {
        return 25;
    }

    public static int avatarHeight() {
        return 25;
    }

    public static void drawAvatar(Graphics g, int id, int x, int y, int anchor, GameClient client) {
        if (id < 0) {
            id = -id;
        }
        Image image = client.getImage(id + "");
        if (image == null && id > 11) {
            client.markSeen(id);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= avatarWidth() / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= avatarHeight() / 2;
        }
        if (image != null) {
            g.drawImage(image, x + avatarWidth() / 2, y + avatarHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, avatarWidth(), avatarHeight(), 8, 8);
        g.setColor(0xCCCCCC);
        g.drawRoundRect(x, y, avatarWidth() - 1, avatarHeight() - 1, 8, 8);
    }
}
