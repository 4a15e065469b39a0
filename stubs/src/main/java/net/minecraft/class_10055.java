package net.minecraft;

/** Stand-in for Minecraft's player render state: the fields the mod sets before drawing a player model. */
public class class_10055 extends class_10017 {
    public float field_53330 = 1.8F;
    public boolean field_53333;
    public boolean field_53461;
    public float field_53446;
    public float field_53447;
    public float field_53448;
    public class_1799 field_63601 = class_1799.field_8037;
    public class_1799 field_63602 = class_1799.field_8037;
    public final ItemState field_55305 = new ItemState();
    public final ItemState field_55307 = new ItemState();
    public class_1799 field_55309 = class_1799.field_8037;
    public class_1799 field_53418 = class_1799.field_8037;
    public class_1799 field_53419 = class_1799.field_8037;
    public class_1799 field_53420 = class_1799.field_8037;
    public final ItemState field_53467 = new ItemState();
    public Object field_55315;
    public Object field_55316;
    public boolean field_53532;
    public Object field_53526;
    public Object field_53527;
    public int field_53539;
    public int field_53540;
    public class_1306 field_55303 = class_1306.field_6183;

    /** The item drawn in the main hand. */
    public ItemState method_65578() {
        return field_55303 == class_1306.field_6183 ? field_55307 : field_55305;
    }

    /** Stand-in for an item render state: whether there is an item to draw. */
    public static final class ItemState {
        private boolean empty = true;

        public void method_65605() {
            empty = true;
        }

        public boolean method_65606() {
            return empty;
        }

        void set(class_1799 stack) {
            empty = stack.method_7960();
        }
    }
}
