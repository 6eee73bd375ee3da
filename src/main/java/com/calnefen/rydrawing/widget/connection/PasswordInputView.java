/*
 * An EditText that draws its own layout: passwordSize underlines across its width and, for each
 * typed character, either a filled dot or the character itself centred over its underline. Sizes
 * come from styled attributes read in the constructors. onMeasure then either spreads the
 * underlines across an exact width or computes a wrap size from them, and onDraw uses the
 * resulting underline width, gap and contentHeight. Each text change updates inputLength, redraws
 * and passes the view to the OnFinishListener, which can check isFull() or read getOriginText().
 */
package com.calnefen.rydrawing.widget.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LetterOrDigitFilter;

/**
 * 自定义输入密码的edittext
 */
@SuppressLint("DrawAllocation")
public class PasswordInputView extends AppCompatEditText {
    /**
     * Number of slots used when the passwordSize attribute is absent.
     */
    public static final int DEFAULT_PASSWORD_SIZE = 6;

    private int passwordSize = DEFAULT_PASSWORD_SIZE;                // 密码长度
    private int underLineColor = 0xCC333333;                // 下面线的颜色
    private int underLineHeight = 2;                         // 线的高度
    private int underLineWidth;                           // 每个密码的宽度
    private int horizontalGap;                           // 密码的间隔
    private int contentHeight;                           //内容的高度
    private int passwordWidth = 12;                   // 密码圆点的直径
    private int passwordColor = 0xCC333333;                // 密码颜色
    /**
     * Kept in step with the text by onTextChanged; onDraw draws exactly this many dots or glyphs.
     */
    private int inputLength;                               // 输入密码的长度
    /**
     * Null until the first non-null text change reaches onTextUpdated.
     */
    private String originText;                           // 输入的内容
    private Paint underLinePaint, passwordPaint, textPaint;                    // 画笔
    private OnFinishListener onFinishListener;                   // 输入完成的监听
    private boolean plainText;                      // 是否显示明文

    public PasswordInputView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // attrs is null from the one-argument constructor; each getter then falls back to its
        // default: the field's initial value for size, line height, colours and dot width, and 0
        // for underline width, gap and content height.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordInputView);
        try {
            passwordSize = typedArray.getInt(R.styleable.PasswordInputView_passwordSize, passwordSize);
            underLineWidth = typedArray.getDimensionPixelSize(R.styleable.PasswordInputView_underLineWidth, 0);
            underLineHeight = typedArray.getDimensionPixelSize(R.styleable.PasswordInputView_underLineHeight, underLineHeight);
            horizontalGap = typedArray.getDimensionPixelOffset(R.styleable.PasswordInputView_horizontalGap, 0);
            contentHeight = typedArray.getDimensionPixelOffset(R.styleable.PasswordInputView_contentHeight, 0);
            underLineColor = typedArray.getColor(R.styleable.PasswordInputView_underLineColor, underLineColor);
            passwordWidth = typedArray.getDimensionPixelSize(R.styleable.PasswordInputView_passwordWidth, passwordWidth);
            passwordColor = typedArray.getColor(R.styleable.PasswordInputView_passwordColor, passwordColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recycled after the try block, so it is released even when a read threw and the exception
        // was caught.
        typedArray.recycle();


        underLinePaint = new Paint(); //获取画笔
        underLinePaint.setAntiAlias(true);
        underLinePaint.setColor(underLineColor);
        // The stroke width sets the thickness of the lines drawn by drawLine in onDraw.
        underLinePaint.setStrokeWidth(underLineHeight);
        underLinePaint.setStyle(Paint.Style.FILL);

        passwordPaint = new Paint();
        passwordPaint.setAntiAlias(true);
        passwordPaint.setColor(passwordColor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(passwordColor);

        // The filter is built once with the passwordSize current at this point; setPasswordSize
        // does not rebuild it.
        setFilters(new InputFilter[]{new LetterOrDigitFilter(passwordSize)});
    }

    // 设置输入明文还是密码
    public void setPlainText(boolean plainText) {
        this.plainText = plainText;
        invalidate();
    }

    public boolean isFull() {
        // Exact equality: true only when the typed length equals passwordSize.
        return inputLength == passwordSize;
    }

    /**
     * Called on every text change, not only when input is full; null text is ignored and the
     * previous originText is kept.
     */
    public void onTextUpdated(CharSequence text) {
        if(text != null) {
            originText = text.toString();
            if (onFinishListener != null) {
                onFinishListener.onFinish(this);
            }
        }
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getHorizontalGap() {
        return horizontalGap;
    }

    public int getInputLength() {
        return inputLength;
    }

    public int getMaxPasswordSize() {
        return passwordSize;
    }

    //获取输入内容
    public String getOriginText() {
        return originText;
    }

    public int getPasswordColor() {
        return passwordColor;
    }

    //获取密码长度
    public int getPasswordSize() {
        return passwordSize;
    }

    public float getPasswordWidth() {
        return passwordWidth;
    }

    public int getUnderLineHeight() {
        return underLineHeight;
    }

    public int getUnderLineWidth() {
        return underLineWidth;
    }

    /**
     * super.onDraw is not called, so the EditText's own text, hint and cursor are never drawn;
     * only the shapes below are.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // 画下划线
        float startY = height - paddingBottom - underLineHeight;

        // All passwordSize underlines are drawn whatever the input length, each underLineHeight
        // above the bottom padding edge. Slot i starts at paddingLeft + i*(underLineWidth +
        // horizontalGap); with paddingLeft 10, width 40 and gap 12, slot 2 starts at 114.
        for (int i = 0; i < passwordSize; i++) {
            float startX = paddingLeft + i * (underLineWidth + horizontalGap);
            canvas.drawLine(startX, startY, startX + underLineWidth, startY, underLinePaint);
        }

        //画明文或者画圆点
        if (plainText) {
            Rect rect = new Rect();
            for (int i = 0; i < inputLength; i++) {
                // originText is set by onTextUpdated just after invalidate in onTextChanged; since
                // drawing happens later, it already holds the current text here.
                textPaint.getTextBounds(originText, i, i + 1, rect);
                // The glyph is centred in its slot with integer division: width 40 and glyph width
                // 18 give an offset of 11. The baseline sits half the glyph height below the
                // middle of the content area.
                float x = paddingLeft + (underLineWidth + horizontalGap) * i + (underLineWidth - rect.width()) / 2;
                float y = paddingTop + contentHeight / 2 + rect.height() / 2;
                canvas.drawText(originText.charAt(i) + "", x, y, textPaint);
            }
        } else {
            float y = paddingTop + contentHeight / 2;
            float x;
            // Dots are centred in their slot, halfway down contentHeight, with passwordWidth as
            // the diameter; in the exact-width case onMeasure caps it at the underline width.
            float circleRadios = passwordWidth / 2f;
            float offsetX = underLineWidth / 2;
            for (int i = 0; i < inputLength; i++) {
                x = paddingLeft + (underLineWidth + horizontalGap) * i + offsetX;
                canvas.drawCircle(x, y, circleRadios, passwordPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height=MeasureSpec.getSize(heightMeasureSpec);

        // With an exact width, the underline width is kept when it fits and the leftover space
        // becomes the gaps. For example, width 300, no padding, 6 slots of 40: allWidth is 240 and
        // the gap is (300-240)/5 = 12. At width 200 each underline becomes 200/6 = 33 and the gap
        // 0.
        if (widthMode == MeasureSpec.EXACTLY) {
            // 设置宽度平分，每个宽度是多少
            int availableWidth = width - getPaddingLeft() - getPaddingRight();
            int allWidth = underLineWidth * passwordSize;
            if (availableWidth > allWidth) {
                // 控件宽度大于所有underline的总宽度
                horizontalGap = (availableWidth - allWidth) / (passwordSize - 1);
            } else{
                // 每个underline的宽度
                underLineWidth = availableWidth / passwordSize;
                // 间隔为0
                horizontalGap = 0;
            }
            // password 就不可能会大于 underline
            if(passwordWidth > underLineWidth){
                passwordWidth = underLineWidth;
            }
        } else {
            // Wrap width is built from the slots, gaps and padding: 6×40 + 5×12 + 0 = 300.
            int allWidth= underLineWidth * passwordSize + horizontalGap * (passwordSize - 1) + getPaddingLeft() + getPaddingRight();
            width = allWidth;
        }

        //适配 wrap 和 fill 属性
        if (heightMode == MeasureSpec.EXACTLY) {
            // With an exact height, contentHeight is the height minus the line height; padding is
            // not subtracted.
            contentHeight = height - underLineHeight;
        } else {
            // Wrap height is the sum of the parts, e.g. 2 + 50 + 0 + 0 = 52.
            int allHeight = underLineHeight + contentHeight + getPaddingTop() + getPaddingBottom();
            height = allHeight;
        }
        // 输入字体大小设置为内容高度的0.6倍
        textPaint.setTextSize(contentHeight * 0.6f);
        // super.onMeasure is not called, so the size computed here becomes the final measured
        // size.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Null or empty text counts as 0.
        inputLength = TextUtils.isEmpty(text) ? 0 : text.length();
        invalidate();
        // Runs after inputLength is updated, so the listener sees the new length through
        // getInputLength() and isFull().
        onTextUpdated(text);
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        // Each setter only schedules a redraw; postInvalidate can be called from any thread.
        postInvalidate();
    }

    public void setHorizontalGap(int horizontalGap) {
        this.horizontalGap = horizontalGap;
        postInvalidate();
    }

    // 设置输入完成的监听
    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    // 设置输入内容
    public void setOriginText(String s) {
        // Goes through setText, so onTextChanged runs and the finish listener fires.
        setText(s);
    }

    public void setPasswordColor(int passwordColor) {
        this.passwordColor = passwordColor;
        passwordPaint.setColor(passwordColor);
        postInvalidate();
    }

    // 设置密码长度
    public void setPasswordSize(int passwordSize) {
        // Changes the drawn slot count and the isFull target; the gap and underline width keep
        // their values from the last onMeasure until the view is measured again.
        this.passwordSize = passwordSize;
        postInvalidate();
    }

    public void setPasswordWidth(int passwordWidth) {
        this.passwordWidth = passwordWidth;
        // The dot radius is read from passwordWidth at draw time; this also updates the paint's
        // stroke width.
        passwordPaint.setStrokeWidth(passwordWidth);
        postInvalidate();
    }

    public void setUnderLineHeight(int underLineHeight) {
        this.underLineHeight = underLineHeight;
        postInvalidate();
    }

    public void setUnderLineWidth(int underLineWidth) {
        this.underLineWidth = underLineWidth;
        postInvalidate();
    }

    /**
     * Receives the view on each text change, not only when input is complete.
     */
    public interface OnFinishListener {
        void onFinish(PasswordInputView inputContent);
    }
}
