/*
 * Part of the stand-in chat server (see ChatServer). The real frame renderer is not rebuilt: this
 * one writes each speaker's name and text on a plain panel, and makes the avatar icons as plain
 * solid shapes.
 */
package comicchat.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

class Renderer {
    private static final int FRAME_SIZE = 480;
    /** Panel colours by emote: 1 neutral, 2 happy, 3 angry, 4 surprised, 5 sad. */
    private static final int[] EMOTE_COLORS = {0xECEFF1, 0xECEFF1, 0xFFF59D, 0xEF9A9A, 0xFFCC80, 0x90CAF9};
    private static final int[] AVATAR_COLORS = {0x9E9E9E, 0xEF6C00, 0x7B1FA2, 0xF48FB1, 0x795548, 0xB71C1C, 0x00838F};

    static byte[] avatarIcon(long id) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(avatarColor(id)));
        g.fillOval(4, 4, 88, 88);
        g.dispose();
        return encode(img, "png");
    }

    private static int avatarColor(long id) {
        return AVATAR_COLORS[(int) (Math.abs(id) % AVATAR_COLORS.length)];
    }

    /** A square panel: the speaker's avatar shape and name, and the text in a bubble. */
    static byte[] frame(String speaker, long avatar, String text, int emote, boolean photo) {
        BufferedImage img = new BufferedImage(FRAME_SIZE, FRAME_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(EMOTE_COLORS[emote >= 1 && emote <= 5 ? emote : 0]));
        g.fillRect(0, 0, FRAME_SIZE, FRAME_SIZE);
        g.setColor(new Color(avatarColor(avatar)));
        g.fillOval(40, 260, 160, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(speaker == null ? "" : speaker, 30, 455);
        g.setColor(Color.WHITE);
        g.fillRoundRect(30, 30, FRAME_SIZE - 60, 200, 40, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        int y = 70;
        for (String line : wrap(g.getFontMetrics(), (photo ? "[photo] " : "") + text, FRAME_SIZE - 100)) {
            if (y > 210) break;
            g.drawString(line, 50, y);
            y += 32;
        }
        g.dispose();
        try {
            return encode(img, "jpg");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The frames one under another, with the title above them. */
    static byte[] strip(String title, List<byte[]> frames) {
        try {
            int header = title == null || title.isEmpty() ? 0 : 60;
            BufferedImage img = new BufferedImage(FRAME_SIZE, header + frames.size() * FRAME_SIZE, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = graphics(img);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            if (header > 0) {
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
                g.drawString(title, 20, 42);
            }
            int y = header;
            for (byte[] frame : frames) {
                g.drawImage(ImageIO.read(new ByteArrayInputStream(frame)), 0, y, FRAME_SIZE, FRAME_SIZE, null);
                y += FRAME_SIZE;
            }
            g.dispose();
            return encode(img, "jpg");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> wrap(FontMetrics fm, String text, int width) {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && fm.stringWidth(line + " " + word) > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static byte[] encode(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
