package valdenia.friendcode.mixin;

import valdenia.friendcode.FriendCode;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FriendCodeGameMenuScreenMixin adds the button that publishes the
 * world over I2P to the pause menu.
 */
@Mixin(class_433.class)
public abstract class FriendCodeGameMenuScreenMixin extends class_437 {
    protected FriendCodeGameMenuScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * The button is active only while the world is not published yet.
     */
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void addPublishButton(CallbackInfo info) {
        if (this.field_22787.method_1496()) {
            // Centred 204 pixels wide and 28 pixels above the bottom: with a width of 427, x is
            // 213 - 102 = 111.
            class_4185 button = this.method_37063(class_4185.method_46430(class_2561.method_43471("friendcode.publish"), (b) -> {
                // publishWorld opens the waiting screen itself, so the button only passes the
                // client on.
                FriendCode.publishWorld(this.field_22787);
            }).method_46434(this.field_22789 / 2 - 102, this.field_22790 - 28, 204, 20).method_46431());
            button.field_22763 = !this.field_22787.method_1576().method_3860();
        }
    }
}
