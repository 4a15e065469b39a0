package net.minecraft;

/** Stand-in for Minecraft's client player: its name, inventory, chat and the two states that hide the Abyss bar. */
public class class_742 {
    private final String name;
    private final Inventory inventory = new Inventory();
    public volatile boolean spectator;
    public volatile boolean creative;

    public class_742(String name) {
        this.name = name;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        class_310.method_1551().report((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public boolean method_7325() {
        return spectator;
    }

    public boolean method_68878() {
        return creative;
    }

    public Inventory method_31548() {
        return inventory;
    }

    /** Stand-in for the player inventory: 36 slots. */
    public static final class Inventory {
        private final class_1799[] slots = new class_1799[36];

        public int method_5439() {
            return slots.length;
        }

        public class_1799 method_5438(int slot) {
            return slots[slot] == null ? class_1799.field_8037 : slots[slot];
        }
    }
}
