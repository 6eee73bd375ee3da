/*
 * Holds one pen stroke: its paint settings, note reference, timestamp and points, and carries it
 * between processes as a Parcelable. Point data can be stored three ways: a Point list, a byte
 * array of 10-byte records, or a Base64 string of that array. The point getters fill the list on
 * demand, reading the bytes first and the string second. Points added one by one with addPoint are
 * also appended to a byte list, and copyBytesToArray turns that list into the byte array.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.calnefen.recokit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.calnefen.rydrawing.widget.drawingview.Point;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.PaintUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawingPath implements Parcelable {
    /**
     * Size of one encoded point record: 2 bytes each for x, y and pressure plus 4 for time.
     * parsePoints steps by this value and getDataSize multiplies by it.
     */
    public static final int BYTES_PER_POINT = 10;

    // 每个点: short X, short Y, short P, int T
    private Long timestamp;
    private int number;
    private String noteUuid;
    private int paintAlpha;
    private int paintColor;
    private float paintWidth;
    private int paintType;
    private int operationType;
    private String imgPath;
    private String transform;
    /**
     * Decoded points. An empty list means they are not loaded yet, so several methods call
     * getPoints to fill it from pointBytes or encodedPoints before reading it.
     */
    private ArrayList<Point> points;
    /**
     * Holds only the bytes of points added through addPoint, in the 10-byte record layout. Points
     * decoded from pointBytes or encodedPoints are never copied into it.
     */
    private List<Byte> byteBuffer;

    /**
     * Base64 text of the point records; decodePoints sets it to null once it has been turned into
     * pointBytes.
     */
    private String encodedPoints;
    private byte[] pointBytes;

    /**
     * Scratch point for the pen position. The setters copy only x and y into it, and
     * getCurrentPoint hands out this same object, not a copy.
     */
    private Point currentPoint;

    /**
     * Starts with empty lists ready for addPoint, while timestamp stays null and no stored point
     * form is set.
     */
    public DrawingPath() {
        points = new ArrayList<>();
        currentPoint = new Point();
        byteBuffer = new ArrayList<>();
    }

    /**
     * Builds a stroke from stored data without decoding it. points, currentPoint and byteBuffer
     * stay null here; parsePoints allocates the points list when it is null.
     */
    public DrawingPath(
            Long timestamp,
            int number,
            String noteUuid,
            int paintAlpha,
            int paintColor,
            float paintWidth,
            int paintType,
            int operationType,
            String imgPath,
            String transform,
            String encodedPoints,
            byte[] pointBytes
    ) {
        this.timestamp = timestamp;
        this.number = number;
        this.noteUuid = noteUuid;
        this.paintAlpha = paintAlpha;
        this.paintColor = paintColor;
        this.paintWidth = paintWidth;
        this.paintType = paintType;
        this.operationType = operationType;
        this.imgPath = imgPath;
        this.transform = transform;
        this.encodedPoints = encodedPoints;
        this.pointBytes = pointBytes;
    }

    /**
     * Loads points if needed, then returns the result of PaintUtils.isAllPointsSame for the list.
     */
    public boolean hasPoints() {
        if (ListUtils.isEmpty(points)) {
            getPoints();
        }

        return PaintUtils.isAllPointsSame(points);
    }

    /**
     * Resets only the drawing-side state. pointBytes and encodedPoints are kept, so a later
     * getPoints can refill the list from them.
     */
    public void clear() {
        points.clear();
        currentPoint.set(0.0F, 0.0F);
        byteBuffer.clear();
    }

    //向ByteBuffer中放入两个字节的数据(小端序)
    private void appendShort(List<Byte> list, short value) {
        // Writes the low byte first: for 0x1234 the list gets 0x34, then 0x12.
        for (int i = 0; i < 2; ++i) {
            list.add(Integer.valueOf(value & 0xff).byteValue());
            value >>= 8;
        }
    }

    //向ByteBuffer中放入四个字节的数据(小端序)
    private void appendInt(List<Byte> list, int value) {
        // Uses the same low-byte-first order over four bytes: 0x01020304 adds 04, 03, 02, 01.
        for (int i = 0; i < 4; i++) {
            list.add(Integer.valueOf(value & 0xff).byteValue());
            value >>= 8;
        }
    }

    /**
     * Rebuilds points from whole 10-byte records, reusing the list when it exists. A trailing
     * partial record is ignored: with 25 bytes, records start at 0 and 10, then 20 + 10 > 25 ends
     * the loop.
     */
    private void parsePoints(byte[] bytes) {
        if (points == null) {
            points = new ArrayList<>();
        } else {
            points.clear();
        }

        for (int i = 0, length = bytes.length; i + BYTES_PER_POINT <= length; i += BYTES_PER_POINT) {
            byte[] x = {bytes[i], bytes[i + 1]};
            byte[] y = {bytes[i + 2], bytes[i + 3]};
            byte[] p = {bytes[i + 4], bytes[i + 5]};
            byte[] t = {bytes[i + 6], bytes[i + 7], bytes[i + 8], bytes[i + 9]};

            int rawX = CommonUtils.bytesToUnsignedShort(x);
            int rawY = CommonUtils.bytesToUnsignedShort(y);
            int pressure = CommonUtils.bytesToUnsignedShort(p);
            long timestamp = CommonUtils.bytesToUnsignedInt(t);
            points.add(new Point(rawX, rawY, pressure, timestamp));
        }
    }

    /**
     * Decodes the Base64 text into pointBytes and parses it. It then drops the text, so pointBytes
     * becomes the only stored form.
     */
    private void decodePoints() {
        pointBytes = CommonUtils.decodeBase64(encodedPoints);
        parsePoints(pointBytes);
        encodedPoints = null;
    }

    /**
     * Copies the byte list into an array and stores the Base64 text of that array in
     * encodedPoints.
     */
    private void encodePoints() {
        byte[] byteArray = new byte[byteBuffer.size()];
        for (int i = 0, length = byteArray.length; i < length; i++) {
            byteArray[i] = byteBuffer.get(i);
        }

        encodedPoints = CommonUtils.encodeBase64(byteArray);
    }

    public void setCurrentPointXY(float x, float y) {
        currentPoint.x = x;
        currentPoint.y = y;
    }

    public void setCurrentPoint(Point point) {
        currentPoint.x = point.x;
        currentPoint.y = point.y;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setPaintAlpha(int paintAlpha) {
        this.paintAlpha = paintAlpha;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    public void setPaintType(int paintType) {
        this.paintType = paintType;
    }

    public void setPaintWidth(float paintWidth) {
        this.paintWidth = paintWidth;
    }

    public void setPointBytes(byte[] pointBytes) {
        this.pointBytes = pointBytes;
    }

    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    public void setEncodedPoints(String encodedPoints) {
        this.encodedPoints = encodedPoints;
    }

    public void setTransform(String transform) {
        this.transform = transform;
    }

    /**
     * Loads any stored points first, so the new point is appended after them, then writes its
     * 10-byte record into byteBuffer. The casts narrow each value, so x, y and pressure must fit
     * 16 bits and time 32 bits to come back unchanged.
     */
    public void addPoint(Point point) {
        if (ListUtils.isEmpty(points)) {
            getPoints();
        }

        points.add(point);
        appendShort(byteBuffer, (short) point.x);
        appendShort(byteBuffer, (short) point.y);
        appendShort(byteBuffer, (short) point.p);
        appendInt(byteBuffer, (int) point.time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 将字节列表拷贝到字节数组
     */
    public void copyBytesToArray() {
        // Takes a snapshot: later addPoint calls change byteBuffer but not pointBytes until this
        // runs again. getPoints parses pointBytes only when the point list is empty.
        int size = byteBuffer.size();
        byte[] byteArray = new byte[size];
        for (int i = 0; i < size; i++) {
            byteArray[i] = byteBuffer.get(i);
        }

        pointBytes = byteArray;
    }

    /**
     * Copies the settings and the stored point forms. This object's timestamp, points,
     * currentPoint and byteBuffer stay as they were. pointBytes becomes the same array as the
     * source's, which getPointBytes may first decode from the source's text.
     */
    public void copyFrom(DrawingPath drawingPath) {
        this.number = drawingPath.getNumber();
        this.noteUuid = drawingPath.getNoteUuid();
        this.paintAlpha = drawingPath.getPaintAlpha();
        this.paintColor = drawingPath.getPaintColor();
        this.paintWidth = drawingPath.getPaintWidth();
        this.paintType = drawingPath.getPaintType();
        this.operationType = drawingPath.getOperationType();
        this.imgPath = drawingPath.getImgPath();
        this.transform = drawingPath.getTransform();
        this.encodedPoints = drawingPath.getEncodedPoints();
        this.pointBytes = drawingPath.getPointBytes();
    }

    public Point getCurrentPoint() {
        return currentPoint;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getImgPath() {
        return imgPath;
    }

    /**
     * Returns null when no points can be loaded.
     */
    public Point getLastPoint() {
        if (ListUtils.isEmpty(points)) {
            getPoints();
        }

        if (points.size() > 0) {
            return points.get(points.size() - 1);
        }

        return null;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public int getNumber() {
        return number;
    }

    public int getOperationType() {
        return operationType;
    }

    public int getPaintAlpha() {
        return paintAlpha;
    }

    public int getPaintColor() {
        return paintColor;
    }

    public int getPaintType() {
        return paintType;
    }

    public float getPaintWidth() {
        return paintWidth;
    }

    /**
     * Decodes lazily and keeps the result, but unlike decodePoints it leaves encodedPoints set.
     * Returns null when neither form is stored.
     */
    public byte [] getPointBytes() {
        if (pointBytes == null) {
            if (encodedPoints != null) {
                pointBytes = CommonUtils.decodeBase64(encodedPoints);
            }
        }

        return pointBytes;
    }

    /**
     * Fills an empty list from pointBytes first, otherwise from encodedPoints, and with neither it
     * installs a new empty list. Because the test is emptiness, data holding no whole record is
     * parsed again on every call.
     */
    public ArrayList<Point> getPoints() {
        if (ListUtils.isEmpty(points)) {
            if (pointBytes != null) {
                parsePoints(pointBytes);
            } else if (encodedPoints != null) {
                decodePoints();
            } else {
                points = new ArrayList<>();
            }
        }

        return points;
    }

    public int getPointCount() {
        if (ListUtils.isEmpty(points)) {
            getPoints();
        }

        return points.size();
    }

    /**
     * Size of the stroke's point data in bytes, BYTES_PER_POINT for each point.
     */
    public long getDataSize() {
        // The cast to long comes before the multiply, so a large count cannot overflow int; for
        // example, 3 points give 30 bytes.
        return (long) getPointCount() * BYTES_PER_POINT;
    }

    @Override
    public String toString() {
        // Prints points as they stand without loading them, and leaves out timestamp and the
        // stored byte and text forms.
        return "DrawingPath{" +
                "number=" + number +
                ", noteUuid='" + noteUuid + '\'' +
                ", paintAlpha=" + paintAlpha +
                ", paintColor=" + paintColor +
                ", paintWidth=" + paintWidth +
                ", paintType=" + paintType +
                ", operationType=" + operationType +
                ", imgPath='" + imgPath + '\'' +
                ", transform='" + transform + '\'' +
                ", points=" + points +
                '}';
    }

    public String getEncodedPoints() {
        return encodedPoints;
    }

    /**
     * Loads points if needed; throws IndexOutOfBoundsException when there are none.
     */
    public Point getFirstPoint() {
        if (ListUtils.isEmpty(points)) {
            getPoints();
        }

        return points.get(0);
    }

    public String getTransform() {
        return transform;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field.
        // writeValue lets a null timestamp pass through.
        dest.writeValue(this.timestamp);
        dest.writeInt(this.number);
        dest.writeString(this.noteUuid);
        dest.writeInt(this.paintAlpha);
        dest.writeInt(this.paintColor);
        dest.writeFloat(this.paintWidth);
        dest.writeInt(this.paintType);
        dest.writeInt(this.operationType);
        dest.writeString(this.encodedPoints);
        dest.writeByteArray(this.pointBytes);
        dest.writeString(this.transform);
        dest.writeString(this.imgPath);
        dest.writeTypedList(this.points);
        dest.writeParcelable(this.currentPoint, flags);
        dest.writeList(this.byteBuffer);
    }

    public boolean isFirstPointValid() {
        // Compares the first point's pressure with 60000 without loading points first, so the list
        // must already hold at least one point.
        return points.get(0).p != 60000;
    }

    /**
     * True when no points exist even after trying to load them.
     */
    public boolean isPointListNull() {
        if (ListUtils.isEmpty(points)) {
            getPoints();
        }

        return ListUtils.isEmpty(points);
    }

    protected DrawingPath(Parcel in) {
        // Reads fields in the same order writeToParcel wrote them. byteBuffer gets a fresh list
        // before readList fills it.
        this.timestamp = (Long) in.readValue(Long.class.getClassLoader());
        this.number = in.readInt();
        this.noteUuid = in.readString();
        this.paintAlpha = in.readInt();
        this.paintColor = in.readInt();
        this.paintWidth = in.readFloat();
        this.paintType = in.readInt();
        this.operationType = in.readInt();
        this.encodedPoints = in.readString();
        this.pointBytes = in.createByteArray();
        this.transform = in.readString();
        this.imgPath = in.readString();
        this.points = in.createTypedArrayList(Point.CREATOR);
        this.currentPoint = in.readParcelable(Point.class.getClassLoader());
        this.byteBuffer = new ArrayList<>();
        in.readList(this.byteBuffer, Byte.class.getClassLoader());
    }

    /**
     * Used by the binder stub and by Parcel list helpers such as createTypedArrayList to rebuild
     * strokes.
     */
    public static final Creator<DrawingPath> CREATOR = new Creator<DrawingPath>() {
        @Override
        public DrawingPath createFromParcel(Parcel source) {
            return new DrawingPath(source);
        }

        @Override
        public DrawingPath[] newArray(int size) {
            return new DrawingPath[size];
        }
    };
}
