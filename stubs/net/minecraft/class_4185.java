package net.minecraft;

/** Stand-in for Minecraft's ButtonWidget. */
public class class_4185 {
    public boolean field_22763 = true;

    /** Starts building a button. */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        // The message and action are dropped, unlike Minecraft, where the built button keeps them.
        return new class_7840();
    }

    /** What a button does when pressed. */
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builds a button. */
    public static class class_7840 {
        /** Sets where the button is. */
        public class_7840 method_46434(int x, int y, int width, int height) {
            return this;
        }

        /** Builds the button. */
        public class_4185 method_46431() {
            return new class_4185();
        }
    }
}
