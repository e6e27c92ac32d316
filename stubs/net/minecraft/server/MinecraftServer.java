package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1934;
import net.minecraft.class_3242;
import net.minecraft.class_5218;

/** Stand-in for Minecraft's MinecraftServer, serving one world folder. */
public abstract class MinecraftServer {
    private final Path worldDir;
    private final class_3242 networkIo = new class_3242();

    protected MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Runs the task and returns its future. */
    public <V> CompletableFuture<V> method_5385(Supplier<V> task) {
        // Runs at once on the caller; Minecraft queues it for the server thread when called from
        // another.
        return CompletableFuture.completedFuture(task.get());
    }

    /** Returns the world folder, the one save path used here. */
    public Path method_27050(class_5218 savePath) {
        return worldDir;
    }

    /** Returns the network IO. */
    public class_3242 method_3787() {
        return networkIo;
    }

    /** Returns the world's default game mode. */
    public class_1934 method_3790() {
        return class_1934.field_9215;
    }

    /** Returns whether the world is open to other players. */
    public abstract boolean method_3860();
}
