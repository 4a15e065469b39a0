package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's entity render state: light, outline and the attached labels. */
public class class_10017 {
    public int field_61820;
    public int field_61821;
    public final List<Object> field_61823 = new ArrayList<>();
}
