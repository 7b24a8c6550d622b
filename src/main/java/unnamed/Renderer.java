package unnamed;

import javax.microedition.lcdui.Font;

// The font used for all on-screen text.
final class Renderer {
    /**
     * Used by drawString and for drawBackdrop's line spacing; changing it moves the text layout.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private Renderer() {
    }
}
