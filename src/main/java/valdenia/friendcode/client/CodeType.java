package valdenia.friendcode.client;

/**
 * CodeType is the kind of share code that is being generated.
 */
public enum CodeType {
    /**
     * The only kind so far, so code that switches on CodeType has one case to handle.
     */
    WORLD
}
