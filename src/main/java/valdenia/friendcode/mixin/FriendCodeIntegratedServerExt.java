package valdenia.friendcode.mixin;

import net.minecraft.class_1132;
import net.minecraft.class_1133;
import net.minecraft.class_1934;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * FriendCodeIntegratedServerExt contains Mixin accessor functions
 * for fields in IntegratedServer that must be modified to publish.
 */
@Mixin(class_1132.class)
public interface FriendCodeIntegratedServerExt {
    /**
     * Mixin generates a setter for the private field with this name, so the string must match the
     * field in class_1132.
     */
    @Accessor("forcedGameMode")
    void forcedGameMode(class_1934 gameMode);

    @Accessor("lanPort")
    void lanPort(int lanPort);

    @Accessor("lanPinger")
    void lanPinger(class_1133 lanPinger);

}
