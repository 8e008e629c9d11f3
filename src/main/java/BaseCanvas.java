/*
 * Full-screen canvas base that runs an endless loop. Each pass pops the newest key from a stack
 * shared by every instance, then calls handleKey, update and render in that order.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
    private static int[] keyStack = new int[10];
    private static int stackTop;
    public static int lastKey;

    // 构造函数，只设置为全屏模式
    public BaseCanvas() {
        this.setFullScreenMode(true);
    }

    protected void push(int keyCode) {
        keyStack[stackTop++] = keyCode;
    }

    // 最近一次放入栈中的键值替换为 keyCode
    protected void replaceTop(int keyCode) {
        stackTop--;
        keyStack[stackTop++] = keyCode;
    }

    private int pop() {
        lastKey = keyStack[stackTop - 1];  // 取出栈顶元素并递减指针
        stackTop--;
        return lastKey;
    }

    // 遍历键值，并绘制
    protected void runLoop() {
        int key = 0;

        while (true) {
            try {
                // An empty stack throws here before stackTop moves, so key keeps its previous
                // value and that key is handled again.
                key = this.pop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.handleKey(key);
            this.update();
            this.render();
        }
    }

    protected abstract void handleKey(int key);

    protected abstract void update();

    protected abstract void render();
}
