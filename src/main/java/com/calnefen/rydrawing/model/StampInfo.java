/*
 * Turns a Stamp's image path, size, uuid, initial scale and placement Matrix into a
 * Gson-serialisable record, and turns that record back into a Stamp. newInstance moves the matrix
 * origin to the image centre. It stores that matrix's translation as position {px, py} and the
 * nine values, with translation zeroed, as transform. toStamp parses both into Position and
 * Transform, rebuilds the nine values, undoes the centre shift and adds the position back. For a
 * matrix without perspective this returns the original matrix, as long as width and height are
 * unchanged, because they set the centre offset.
 */
package com.calnefen.rydrawing.model;

import android.graphics.Matrix;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * json目录中图片编辑信息
 */
public class StampInfo {

    /**
     * 图片路径
     */
    private String imgPath;

    /**
     * matrix 矩阵中平移矩阵
     * 如：{"px":448,"py":192}
     */
    private JsonObject position;

    /**
     * matrix 矩阵中缩放，旋转，倾斜矩阵
     * 如：{"scaleX": 1, "skewX": 0, "tx": 0, "skewY": 0, "scaleY": 1, "ty": 0, "persp0": 0, "persp1": 0, "persp2": 0}
     */
    private JsonObject transform;

    /**
     * The uuid, width, height and initialScale are copied to and from the Stamp unchanged; width
     * and height also give the half-size offset applied to the matrix.
     */
    private String stampUuid;
    private int width;
    private int height;
    private float initialScale;

    public static StampInfo newInstance(Stamp stamp) {
        StampInfo stampInfo = new StampInfo();
        stampInfo.imgPath = stamp.getImgPath();
        stampInfo.width = stamp.getWidth();
        stampInfo.height = stamp.getHeight();
        stampInfo.stampUuid = stamp.getUuid();
        stampInfo.initialScale = stamp.getInitialScale();

        // Works on a copy so the stamp's own matrix is left as it was.
        Matrix matrix = new Matrix(stamp.getMatrix());
        // This uses integer division. Width 200 and height 100 give preTranslate(-100, -50), so a
        // stamp translated to (500, 300) at scale 1 ends with translation (400, 250). An odd width
        // of 101 gives -50, which matches the +50 that toStamp adds back.
        matrix.preTranslate(-stampInfo.width / 2, -stampInfo.height / 2);
        // getValues fills the nine entries row by row, so indices 2 and 5 hold the x and y
        // translation.
        float[] values = new float[9];
        matrix.getValues(values);

        JsonObject position = new JsonObject();
        position.addProperty("px", values[2]);
        position.addProperty("py", values[5]);
        stampInfo.position = position;

        // Translation is kept only in position, so it is zeroed before the rest is saved as
        // transform.
        values[2] = 0;
        values[5] = 0;
        stampInfo.transform = Transform.toJsonObject(values);
        return stampInfo;
    }

    public int getHeight() {
        return height;
    }

    public String getImgPath() {
        return imgPath;
    }

    public float getInitialScale() {
        return initialScale;
    }

    public JsonObject getPosition() {
        return position;
    }

    public String getStampUuid() {
        return stampUuid;
    }

    public JsonObject getTransform() {
        return transform;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setInitialScale(float initialScale) {
        this.initialScale = initialScale;
    }

    public void setPosition(JsonObject position) {
        this.position = position;
    }

    public void setStampUuid(String stampUuid) {
        this.stampUuid = stampUuid;
    }

    public void setTransform(JsonObject transform) {
        this.transform = transform;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Stamp toStamp() {
        Stamp stamp = new Stamp();
        stamp.setImgPath(imgPath);

        Gson gson = new Gson();
        // Gson sets fields by JSON key name, so the keys must match the Position and Transform
        // field names; a missing key leaves that field at 0.
        Position position = gson.fromJson(this.position, Position.class);
        Transform transform = gson.fromJson(this.transform, Transform.class);
        // The order must follow the Matrix value layout that toJsonObject wrote from.
        float[] values = new float[]{
                transform.scaleX,
                transform.skewX,
                transform.tx,

                transform.skewY,
                transform.scaleY,
                transform.ty,

                transform.persp0,
                transform.persp1,
                transform.persp2
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        // 撤销 newInstance 中以图片中心为原点的平移
        matrix.preTranslate(this.width / 2, this.height / 2);
        // 叠加位置平移量
        matrix.postTranslate(position.px, position.py);
        stamp.setMatrix(matrix);

        stamp.setUuid(stampUuid);
        stamp.setSize(this.width, this.height);
        stamp.setInitialScale(this.initialScale);
        return stamp;
    }

    @Override
    public String toString() {
        return "StampInfo{" +
                "imgPath='" + imgPath + '\'' +
                ", position='" + position + '\'' +
                ", transform='" + transform + '\'' +
                ", stampUuid=" + stampUuid +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    /**
     * Gson target for position; its field names match the px and py keys written in newInstance.
     */
    public static class Position {
        float px;
        float py;
    }

    public static class Transform {
        float scaleX;
        float scaleY;
        float skewX;
        float skewY;
        float tx;
        float ty;
        float persp0;
        float persp1;
        float persp2;

        /**
         * Expects at least nine values in Matrix.getValues order and writes each one under the
         * matching Transform field name.
         */
        static JsonObject toJsonObject(float[] values) {
            JsonObject transform = new JsonObject();
            transform.addProperty("scaleX", values[0]);
            transform.addProperty("skewX", values[1]);
            transform.addProperty("tx", values[2]);

            transform.addProperty("skewY", values[3]);
            transform.addProperty("scaleY", values[4]);
            transform.addProperty("ty", values[5]);

            transform.addProperty("persp0", values[6]);
            transform.addProperty("persp1", values[7]);
            transform.addProperty("persp2", values[8]);
            return transform;
        }
    }
}
