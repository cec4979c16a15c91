// Screen offsets derived from the layout constants.
interface ScreenLayout {
    /**
     * Net shift is -91: subtract 135 and 20, then add 64.
     */
    int baseOffset = (LayoutConstants.screenHeight - 135 - 20) + 64;
    int centerOffset = (LayoutConstants.halfWidth / 2);
}
