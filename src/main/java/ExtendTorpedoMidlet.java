/*
 * Puts an advert screen in front of the game's own screen: startApp shows the advert when
 * isStartScreen allows it, and startOriginApp later brings the game's screen back. The
 * originCanvas field, shared by both, holds the game's screen.
 */
import app.board.GameHost;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends GameHost {

    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);

    /**
     * Read at construction, so it may be null; startApp or startOriginApp fills it later.
     */
    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void startApp() {

        Displayable current = Display.getDisplay(this).getCurrent();
        // When the remembered screen is the advert itself, the game starts directly.
        if (originCanvas == advSlip) {
            super.startApp();
            return;
        } else if (current != null) {
            if (originCanvas == null) {
                originCanvas = current;
            }
        }
        if (advSlip.isStartScreen()) {
            Display.getDisplay(this).setCurrent(advSlip);
        } else {
            super.startApp();
        }
    }

    public void startOriginApp() {
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // wait until the game has replaced the advert screen
            while (originCanvas == advSlip) {
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        Display.getDisplay(this).setCurrent(originCanvas);
        // If the restored screen is not visible, the game's startApp runs again.
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
