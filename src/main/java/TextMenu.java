/**
 * The multi-tap editor of the pet form: each digit key cycles through its letters while it is
 * pressed again within a second; any other key, or a pause, starts a new letter.
 */
public class TextMenu {
    /**
     * The letters of the digit keys 0..9, each ending with the digit itself.
     */
    public static char[][] keyChars = {{' ', '0'}, {'.', ',', '?', '!', '1'}, {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    public StringBuffer text = new StringBuffer();
    public int maxLength = 10;
    /**
     * 2 while the letters of keyIndex are being cycled, else 0.
     */
    public int mode;
    public int keyIndex;
    public int cursor;
    private long time;
    private long pressedAt;

    public void pressKey(int digit) {
        if (this.mode == 2 && this.keyIndex == digit) {
            this.cursor = (this.cursor + 1) % keyChars[digit].length;
            this.text.setCharAt(this.text.length() - 1, keyChars[digit][this.cursor]);
        } else if (this.text.length() < this.maxLength) {
            this.text.append(keyChars[digit][0]);
            this.keyIndex = digit;
            this.cursor = 0;
            this.mode = 2;
        } else {
            this.mode = 0;
        }
        this.pressedAt = this.time;
    }

    public void deleteChar() {
        if (this.text.length() > 0) {
            this.text.setLength(this.text.length() - 1);
        }
        this.mode = 0;
    }

    public void setText(String value) {
        this.text.setLength(0);
        this.text.append(value);
        this.mode = 0;
    }

    /**
     * Called every frame with the game's clock; ends the cycling a second after the last press.
     */
    public void update(long now) {
        this.time = now;
        if (this.mode == 2 && now - this.pressedAt > 1000L) {
            this.mode = 0;
        }
    }
}
