/*
 * Lays out and draws a news-detail screen for one NewsItem: title, optional header image, wrapped
 * description, optional buy and more buttons, an optional screenshot carousel and a back button.
 * setSize builds every view and places the child buttons from the item's fields. onResult redraws
 * each frame and recomputes the vertical positions from the views' current heights. It moves the
 * buttons to match and sets the screen height to bottomY. onResult uses the views that setSize
 * creates, so setSize must run first.
 */
package com.jalrorel.game.wgames4in1;

import java.util.Calendar;

public final class NewsScreen extends Screen implements ResultListener {

    /**
     * Start of the current carousel cycle in milliseconds. From its initial zero, the first
     * frame's elapsed time exceeds any cycle, so the cycle restarts on the first draw.
     */
    private long lastSwitchTime;

    /**
     * Total content height, applied as the screen height at the start of the next onResult.
     */
    private int bottomY;
    private int pagerY;
    private int headerHeight;
    private int itemsBottom;
    private int backY;
    private int bodyY;
    private int buttonsY;

    private WrappedText titleView;
    private GameImage2 headerImage;
    private WrappedText bodyView;
    private UrlButton demoButton;
    private UrlButton buyButton;
    private GameImage2 carouselImages[];
    private ImageButton backButton;
    private NewsItem item;
    private GameImage2 tileImage = AnimatedImage.createFromAnimation(13, 0);

    @Override
    public final void setSize(int w, int h) {
        int titleHeight;
        this.width = w;
        this.height = h;

        MaskedTextRenderer hFont = FontCache.getResource(FontPathsBase.getInstance().getHeadlineRedFontPath());
        FontCache.getResource("YCDate/1");
        MaskedTextRenderer bFont = FontCache.getResource(FontPathsBase.getInstance().getMainFontPath());
        MaskedTextRenderer btnFont = FontCache.getResource(FontPathsBase.getInstance().getDroidSansFontPath());

        // Title
        String title = item.gameName != null ? item.gameName : item.title;
        titleHeight = WrappedText.measureHeight(title, hFont, getWidth());
        titleView = new WrappedText(title, hFont, 16, 10, getWidth(), 10 + titleHeight, 2);

        if (item.imageUrl != null && !item.imageUrl.equals("")) {
            headerImage = DownloadedImage.create(item.imageUrl, item.imageCache, 128, 40);
            // headerHeight is the header image's y, 8 pixels below the title's bottom edge.
            // Without an image it is 0, so the body starts at y 4.
            headerHeight = 8 + (10 + titleHeight);
        } else {
            headerHeight = 0;
        }

        bodyY = headerHeight + (headerImage != null ? headerImage.getHeight() : 0) + 4;

        int bodyHeight = WrappedText.measureHeight(item.description, bFont, getWidth() - 16) + 16;
        bodyView = new WrappedText(item.description, bFont, 14, bodyY, getWidth() - 16, bodyHeight, 2);

        buttonsY = bodyY + bodyHeight + 20;

        buyButton = null;
        if (item.downloadText != null && !item.downloadText.equals("")) {
            buyButton = new UrlButton(4 + 194 + 4, 4 + 26 + 4,
                    AnimatedImage.createFromAnimation(0, 0),
                    AnimatedImage.createFromAnimation(1, 0),
                    AnimatedImage.createFromAnimation(2, 0),
                    new WrappedText(item.downloadText, btnFont,
                            3 + 22 + 1, 4 + 1 + 2, 146 + 8, 22 + 8, 32),
                    AnimatedImage.createFromAnimation(3, 0),
                    8, -15,
                    item.downloadAction);
        }

        demoButton = null;
        if (item.moreText != null && !item.moreText.equals("")) {
            demoButton = new UrlButton(4 + 194 + 4, 4 + 26 + 4,
                    AnimatedImage.createFromAnimation(0, 0),
                    AnimatedImage.createFromAnimation(1, 0),
                    AnimatedImage.createFromAnimation(2, 0),
                    new WrappedText(item.moreText, btnFont,
                            16, 2, 146 + 8, 22 + 8, 96),
                    AnimatedImage.createFromAnimation(4, 0),
                    0, -17,
                    item.moreAction);
        }

        int bx;
        int rowsHeight;

        // Wide screens put the buttons side by side in a centred 416-pixel block with one 38-pixel
        // row. For example, width 480 places buy at x 32 and more at x 248. Narrow screens stack
        // them at x 15 and reserve 88 pixels. More goes one 38+16 row below buy when buy exists.
        if (getWidth() > 416) {
            bx = (getWidth() - 416) / 2;

            if (buyButton != null) {
                addChild("BTN_BUY", buyButton, bx, buttonsY);
            }
            backY = buttonsY;
            bx += 200 + 16;
            if (demoButton != null) {
                addChild("BTN_DEMO", demoButton, bx, buttonsY);
            }
            rowsHeight = 38;
        } else {
            bx = 15;

            if (buyButton != null) {
                addChild("BTN_BUY", buyButton, bx, buttonsY);
                backY = buttonsY + 38 + 16;
            } else {
                backY = buttonsY;
            }
            if (demoButton != null) {
                addChild("BTN_DEMO", demoButton, bx, backY);
            }
            rowsHeight = 88;
        }

        if (item.screenshotsUrl != null && !item.screenshotsUrl.equals("")) {

            carouselImages = new DownloadedImage[item.screenshotCount];

            for (int i = 0; i < item.screenshotCount; i++) {
                // '#' stands for the image number, so image 10 gets "10".
                String number = String.valueOf(i + 1);
                String localUrl = item.screenshotsUrl.replace("#", number);
                String localName = item.screenshotsCache.replace("#", number);
                carouselImages[i] = DownloadedImage.create(localUrl, localName, 32, 32);
            }

            pagerY = rowsHeight + buttonsY + 12;

            // Here the carousel area is sized from the first screenshot only. onResult later uses
            // the tallest one.
            itemsBottom = pagerY + carouselImages[0].getHeight() + 4 + 4;
        } else {
            itemsBottom = pagerY + 4 + 4;
        }

        backButton = new ImageButton(80, 40,
                AnimatedImage.createFromAnimation(0, 0),
                AnimatedImage.createFromAnimation(1, 0),
                AnimatedImage.createFromAnimation(2, 0),
                new WrappedText("Назад", btnFont, 4, 2, 56, 30, 96));

        addChild("BACK", backButton, 8 + 8, itemsBottom);

        bottomY = itemsBottom + 40 + 4;
    }

    @Override
    public final void onResult(Graphics g) {
        int i;

        // Applies the height worked out by the previous frame, so the screen size follows layout
        // changes one frame late.
        super.setSize(getWidth(), bottomY);

        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        for (i = 0; i < getHeight(); i += tileImage.getHeight()) {
            tileImage.drawAt(g, 0, i, 0);
        }

        titleView.onResult(g);

        if (headerImage != null) {
            final int x = Math.max(0, (getWidth() - headerImage.getWidth()) / 2);
            headerImage.drawAt(g, x, headerHeight, 0);
        }

        // Positions are recomputed each frame from the views' current heights rather than from
        // those measured in setSize.
        bodyY = headerHeight + (headerImage != null ? headerImage.getHeight() : 0) + 4;
        bodyView.setPosition(14, bodyY);

        bodyView.onResult(g);

        buttonsY = bodyY + bodyView.getHeight() + 4 + 16;

        int hx;
        int bx;

        // Here the centring width is 432, and more shifts right of buy only when buy exists. For
        // example, width 500 puts buy at x 34 and more at x 250.
        if (getWidth() > 432) {
            hx = (getWidth() - 432) / 2;
            bx = hx;

            if (buyButton != null) {
                bx += 200 + 16;
            }

            backY = buttonsY;
        } else {
            hx = 15;
            bx = hx;

            if (buyButton != null) {
                backY = buttonsY + 38 + 16;
            } else {
                backY = buttonsY;
            }
        }

        // Buttons are moved by removing and re-adding them, and only when setSize added them.
        if (getChild("BTN_BUY") != null) {
            removeChild("BTN_BUY");
            addChild("BTN_BUY", buyButton, hx, buttonsY);
        }
        if (getChild("BTN_DEMO") != null) {
            removeChild("BTN_DEMO");
            addChild("BTN_DEMO", demoButton, bx, backY);
        }

        pagerY = backY + 34 + 12;

        if (carouselImages != null) {

            int maxHeight = carouselImages[0].getHeight();

            for (i = 1; i < carouselImages.length; i++) {
                maxHeight = Math.max(maxHeight, carouselImages[i].getHeight());
            }

            itemsBottom = pagerY + maxHeight + 4 + 4;

            long now = Calendar.getInstance().getTime().getTime();
            long elapsed = now - lastSwitchTime;

            // 每秒切换一张图片
            if (elapsed >= carouselImages.length * 1000) {
                lastSwitchTime = now;
                elapsed %= carouselImages.length * 1000;
            }

            i = (int) (elapsed / 1000);

            final int x = Math.max(0, (getWidth() - carouselImages[i].getWidth()) / 2);
            carouselImages[i].drawAt(g, x, pagerY, 0);
        } else {
            itemsBottom = pagerY + 4 + 4;
        }

        // The back button is re-added at the new bottom, and bottomY becomes the height applied on
        // the next frame.
        removeChild("BACK");
        addChild("BACK", backButton, 8 + 8, itemsBottom);
        bottomY = itemsBottom + 40 + 4;
    }

    protected NewsScreen(NewsItem item) {
        super(0, 0);
        this.item = item;
    }
}
