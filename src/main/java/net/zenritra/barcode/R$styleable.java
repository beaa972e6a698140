package net.zenritra.barcode;

public final class R$styleable {
   /**
    * Attribute ID arrays. The element order fixes the indices used when reading a TypedArray.
    */
   public static final int[] BoundedFrameLayout = new int[]{2130903128, 2130903129};
   public static final int[] VariableScrimInsetsFrameLayout = new int[]{2130903376, 2130903507};
}
