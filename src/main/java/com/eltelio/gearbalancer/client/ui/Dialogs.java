/*
 * Two modal popups for a BalanceScreen. Both dim the screen behind them and finish through
 * accept(), which removes the popup with screen.closePopup before passing on the result, so a
 * callback is free to open the next popup. Confirm runs a Runnable, and Prompt hands its edited
 * text, trimmed, to a Consumer.
 */
package com.eltelio.gearbalancer.client.ui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

final class Dialogs {

    private Dialogs() {
    }

    /** Yes/no dialog: both buttons, or only the confirming one. */
    static final class Confirm extends Popup {
        private final BalanceScreen screen;
        private final String message;
        private final String yes;
        private final Runnable action;
        /**
         * Picks buttons(), which also takes the screen, when true, or primary() with only the
         * confirming button when false.
         */
        private final boolean cancels;

        Confirm(BalanceScreen screen, String message, String yes, boolean cancels,
                Runnable action) {
            this.screen = screen;
            this.message = message;
            this.yes = yes;
            this.cancels = cancels;
            this.action = action;
        }

        @Override
        boolean shade() {
            return true;
        }

        @Override
        void layout(Kit kit) {
            // Text is measured at 232, the 250 width less the 9-pixel margins render uses on each
            // side, so the measured wrap matches the drawn one; 44 is added to that height.
            center(kit, 250, 44 + kit.wrapHeight(Component.literal(message), 232, 11));
        }

        @Override
        void render(Kit kit) {
            kit.box(x, y, w, h, Theme.window, Theme.accent);
            kit.wrap(message, x + 9, y + 10, w - 18, Theme.text);
            if (cancels) {
                buttons(kit, screen, yes, true, this::accept);
            } else {
                primary(kit, yes, true, this::accept);
            }
        }

        /**
         * Closing comes first so the action runs with this popup already gone and may open another
         * one.
         */
        void accept() {
            screen.closePopup(this);
            action.run();
        }

        @Override
        boolean key(int key, int modifiers) {
            // Codes 40 and 88 accept like the button; other keys return false and are left
            // unhandled here.
            if (key == 40 || key == 88) {
                accept();
                return true;
            }
            return false;
        }
    }

    /** Free-text prompt with a title and a note. */
    static final class Prompt extends Popup {
        private final BalanceScreen screen;
        private final String title;
        private final String note;
        private final Consumer<String> action;
        private String value;
        /**
         * most caps the field length through Focus.Field.max; wide is the popup width read by
         * layout; longer() raises both.
         */
        private int most = 240;
        private int wide = 260;

        Prompt(BalanceScreen screen, String title, String note, String value,
               Consumer<String> action) {
            this.screen = screen;
            this.title = title;
            this.note = note;
            this.value = value;
            this.action = action;
        }

        /** A prompt for long text: wider, and with a far higher length limit. */
        Prompt longer() {
            most = 8000;
            wide = 420;
            return this;
        }

        @Override
        String field() {
            return "prompt";
        }

        @Override
        boolean shade() {
            return true;
        }

        @Override
        void layout(Kit kit) {
            center(kit, wide, 72 + kit.wrapHeight(Component.literal(note), wide - 18, 11));
        }

        @Override
        void render(Kit kit) {
            kit.box(x, y, w, h, Theme.window, Theme.accent);
            kit.text(title, x + 9, y + 9, w - 18, Theme.strong);
            // wrap returns the y below the note, so the field sits 2 pixels under it however many
            // lines the note takes.
            int end = kit.wrap(note, x + 9, y + 23, w - 18, Theme.soft);
            kit.focus.field(field(), x + 9, end + 2, w - 18, value,
                new Focus.Field().max(most).enter(this::accept), text -> value = text);
            buttons(kit, screen, Words.t("set"), !value.isBlank(), this::accept);
        }

        void accept() {
            screen.closePopup(this);
            action.accept(value.trim());
        }

        /**
         * Sets the text and accepts at once, without the button's blank check.
         */
        void type(String text) {
            value = text;
            accept();
        }
    }
}
