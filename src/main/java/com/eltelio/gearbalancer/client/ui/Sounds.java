/*
 * The feedback click of the screen's controls: a control's action runs after the game's button
 * click sound.
 */
package com.eltelio.gearbalancer.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

final class Sounds {
    private Sounds() {
    }

    static void action(Runnable action) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        action.run();
    }
}
