package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for Minecraft's client (MinecraftClient): the singleton the mod reaches through method_1551().
 * It owns the client thread's task queue, the window, the world and player while joined, the open screen,
 * the server connection, textures, item models and entity renderers. It draws nothing by itself.
 */
public final class class_310 {
    private static volatile class_310 instance;

    public volatile World field_1687;
    public volatile class_742 field_1724;
    public volatile class_437 field_1755;
    public final Mouse field_1729 = new Mouse();
    public final class_327 field_1772 = new class_327();
    public volatile boolean windowFocused = true;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1041 window;
    private final Session session = new Session();
    private final TextureManager textures = new TextureManager();
    private final ItemModels itemModels = new ItemModels();
    private final EntityRenderers entityRenderers = new EntityRenderers();
    private final class_9779 tickCounter = new class_9779();
    private volatile NetworkHandler networkHandler;

    public class_310(class_1041 window) {
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Runs the task on the client thread: at once when already on it, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isOnThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean isOnThread() {
        return Thread.currentThread() == thread;
    }

    /** The host's part of a tick: runs the queued tasks. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        tickCounter.ticked();
    }

    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) {
            old.method_25432();
            report("[screen] closed " + old.getClass().getSimpleName());
        }
        field_1755 = screen;
        if (screen != null) {
            report("[screen] opened " + screen.getClass().getSimpleName());
            field_1729.unlock();
            screen.init(window.method_4486(), window.method_4502());
        }
    }

    public boolean method_1569() {
        return windowFocused;
    }

    public class_1041 method_22683() {
        return window;
    }

    public NetworkHandler method_1562() {
        return networkHandler;
    }

    public Session method_1548() {
        return session;
    }

    public TextureManager method_1531() {
        return textures;
    }

    public ItemModels method_1554() {
        return itemModels;
    }

    public EntityRenderers method_1561() {
        return entityRenderers;
    }

    public class_9779 method_61966() {
        return tickCounter;
    }

    /** The host's part of joining a world on the stand-in server. */
    public void join(String name) {
        session.username = name;
        field_1724 = new class_742(name);
        field_1687 = new World(List.of(field_1724));
        networkHandler = new NetworkHandler();
        report("[host] joined a world as " + name);
    }

    /** The host's part of leaving the world: the connection closes and the screen goes. */
    public void leave() {
        method_1507(null);
        networkHandler = null;
        field_1687 = null;
        field_1724 = null;
        report("[host] left the world");
    }

    /** Prints a line of the host's output. */
    public void report(String line) {
        System.out.println(line);
    }

    /** Stand-in for the client world: the players in it. */
    public record World(List<class_742> method_18456) {
    }

    /** Stand-in for the mouse: locking hides and captures the cursor of the window. */
    public final class Mouse {
        public void method_1612() {
            GLFW.glfwSetInputMode(window.method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        }

        void unlock() {
            GLFW.glfwSetInputMode(window.method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        }
    }

    /** Stand-in for the session: the account's user name. */
    public static final class Session {
        private volatile String username = "Player";

        public String method_1676() {
            return username;
        }
    }

    /** Stand-in for the play network handler: the connection to the stand-in server, which prints what it gets. */
    public final class NetworkHandler {
        public void method_45730(String command) {
            report("[server] <- command /" + command);
        }

        public void sendPayload(class_2960 channel, byte[] bytes) {
            Object payload = net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.playC2S().codec(channel).decode(new class_9129(bytes));
            report("[server] <- " + channel + " " + payload);
        }
    }

    /** Stand-in for the texture manager: registered textures, and PNGs on the classpath under assets/. */
    public static final class TextureManager {
        private final Map<class_2960, BufferedImage> textures = new HashMap<>();

        public synchronized void method_4616(class_2960 id, class_1043 texture) {
            textures.put(id, texture.image().image());
        }

        public synchronized void method_4615(class_2960 id) {
            textures.remove(id);
        }

        public synchronized BufferedImage image(class_2960 id) {
            return textures.computeIfAbsent(id, key -> {
                String resource = "assets/" + key.namespace() + "/" + key.path();
                try (InputStream input = class_310.class.getClassLoader().getResourceAsStream(resource)) {
                    return input == null ? null : ImageIO.read(input);
                } catch (IOException exception) {
                    return null;
                }
            });
        }
    }

    /** Stand-in for the baked item models: one per registered item, a missing model for any other id. */
    public static final class ItemModels {
        private final class_10447 missing = new class_10447();

        public Object method_65746(class_2960 id) {
            return class_7923.field_41178.method_17966(id).<Object>map(item -> item).orElse(missing);
        }
    }

    /** Stand-in for the entity render dispatcher: every player gets the player renderer. */
    public static final class EntityRenderers {
        private final class_897 playerRenderer = new class_897();

        public class_897 method_3953(class_742 entity) {
            return playerRenderer;
        }
    }
}
