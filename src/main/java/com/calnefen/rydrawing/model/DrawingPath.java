/*
 * Holds one drawn stroke: its paint settings, its points and a compact byte form of those points
 * stored as Base64 in pointsData. While drawing, addPoint appends each point to the list and also
 * writes 10 little-endian bytes to pointsBytes. bytes2Base64 then turns those bytes into
 * pointsData. base642Points reverses this, decoding pointsData back into points, for paths built
 * by the full constructor. The class also implements Parcelable, writing and reading every field
 * in one fixed order.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.ListUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.widget.drawingview.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条path数据结构
 */
public class DrawingPath implements Parcelable {
    /**
     * The live list handed out by getPoints and replaced by setPoints.
     */
    private ArrayList<Point> points;
    // 数字编号
    private int number;
    // path画笔颜色
    private int paintColor;
    private int paintAlpha;
    // path画笔宽度
    private float paintWidth;
    private int operationType;
    private int paintType;
    // 最后一个数据点
    private Point drawedPoint;
    // path的点坐标信息(Base64)
    private String pointsData;
    // path所属的note
    private String noteUuid;

    /**
     * Boxed, so it can be null; that is why writeToParcel writes it with writeValue.
     */
    private Long id;

    /**
     * Raw encoding built by addPoint, 10 bytes per point. It is read only by bytes2Base64 and is
     * cleared by rewind.
     */
    private List<Byte> pointsBytes;

    /**
     * Creates all three collections, so addPoint, rewind and setDrawedPoint can be used straight
     * away.
     */
    public DrawingPath() {
        points = new ArrayList<>();
        drawedPoint = new Point();
        pointsBytes = new ArrayList<>();
    }

    /**
     * Leaves points, drawedPoint and pointsBytes null, so base642Points is the step that fills
     * points from pointsData.
     */
    public DrawingPath(Long id, int number, String noteUuid,
            int paintAlpha, int paintColor, float paintWidth, int paintType, int operationType,
            String pointsData) {
        this.id = id;
        this.number = number;
        this.noteUuid = noteUuid;
        this.paintAlpha = paintAlpha;
        this.paintColor = paintColor;
        this.paintWidth = paintWidth;
        this.paintType = paintType;
        this.operationType = operationType;
        this.pointsData = pointsData;
    }

    /**
     * True when ListUtils reports the point list empty.
     */
    public boolean isPoint() {
        return ListUtils.isEmpty(points);
    }

    public int getPaintColor() {
        return paintColor;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    public int getPaintAlpha() {
        return paintAlpha;
    }

    public void setPaintAlpha(int paintAlpha) {
        this.paintAlpha = paintAlpha;
    }

    /**
     * 画笔宽度
     */
    public float getPaintWidth() {
        return paintWidth;
    }

    public void setPaintWidth(float paintWidth) {
        this.paintWidth = paintWidth;
    }

    /**
     * 画笔类型
     */
    public int getPaintType() {
        return paintType;
    }

    public void setPaintType(int type) {
        this.paintType = type;
    }

    /**
     * path上的所有点
     */
    public ArrayList<Point> getPoints() {
        return points;
    }

    public int getPointsCount() {
        return points.size();
    }

    /**
     * 设置path批量数据
     */
    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    /**
     * path起始点
     */
    public Point getStartPoint() {
        // Throws IndexOutOfBoundsException when the path has no points.
        return points.get(0);
    }

    public int getCount() {
        return points.size();
    }

    /**
     * Each point adds x, y and type as two bytes each, then time as four bytes: 10 bytes in all.
     * The float coordinates are cast to short, so any fraction is dropped.
     */
    public void addPoint(Point point) {
        points.add(point);
        shortToByteList(pointsBytes, (short) point.x);
        shortToByteList(pointsBytes, (short) point.y);
        shortToByteList(pointsBytes, (short) point.type);
        intToByteList(pointsBytes, (int) point.time);
    }

    /**
     * Writes the low byte first. For example, 0x01020304 becomes 04 03 02 01.
     */
    private void intToByteList(List<Byte> list, int value) {
        for (int i = 0; i < 4; i++) {
            list.add(Integer.valueOf(value & 0xFF).byteValue());
            value = value >> 8;
        }
    }

    /**
     * Also writes the low byte first. For example, 0x1234 becomes 34 12.
     */
    private void shortToByteList(List<Byte> list, short value) {
        for (int i = 0; i < 2; i++) {
            list.add(Integer.valueOf(value & 0xFF).byteValue());
            value = (short) (value >> 8);
        }
    }

    /**
     * Returns null on an empty path, unlike getStartPoint.
     */
    public Point getLastPoint() {
        return points.size() > 0 ? points.get(points.size() - 1) : null;
    }

    public Point getDrawedPoint() {
        return drawedPoint;
    }

    /**
     * Copies the coordinates into the held point, so later changes to the argument do not reach
     * this path.
     */
    public void setDrawedPoint(Point point) {
        drawedPoint.x = point.x;
        drawedPoint.y = point.y;
    }

    public void setDrawedPoint(float x, float y) {
        drawedPoint.x = x;
        drawedPoint.y = y;
    }

    /**
     * pointsData reflects only the points added before this call, so it must run again after
     * further addPoint calls.
     */
    public void bytes2Base64() {
        int count = pointsBytes.size();
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = pointsBytes.get(i);
        }
        this.pointsData = CommonUtils.encodeBase64(bytes);
        LogUtils.debug("ContentValues", "bytes2Base64: " + pointsData);
    }

    /**
     * Appends to any points already present without clearing them. For example, 20 decoded bytes
     * add 2 points. A length that is not a multiple of 10 runs past the array end on the last
     * partial group.
     */
    public void base642Points() {
        if (points == null) {
            points = new ArrayList<>();
        }
        byte[] localData = CommonUtils.decodeBase64(this.pointsData);
        int length = localData.length;
        // each point takes 10 bytes: three 2-byte values followed by a 4-byte time
        for (int i = 0; i < length; i += 10) {
            byte[] point = new byte[2];
            point[0] = localData[i];
            point[1] = localData[i + 1];
            byte[] type = new byte[2];
            type[0] = localData[i + 2];
            type[1] = localData[i + 3];
            byte[] pressure = new byte[2];
            pressure[0] = localData[i + 4];
            pressure[1] = localData[i + 5];
            byte[] time = new byte[4];
            time[0] = localData[i + 6];
            time[1] = localData[i + 7];
            time[2] = localData[i + 8];
            time[3] = localData[i + 9];

            int x = CommonUtils.bytesToUnsignedShort(point);
            int y = CommonUtils.bytesToUnsignedShort(type);
            int pen = CommonUtils.bytesToUnsignedShort(pressure);
            long t = CommonUtils.bytesToUnsignedInt(time);

            points.add(new Point(x, y, pen, t));
        }
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNoteUuid() {
        return this.noteUuid;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public int getOperationType() {
        return this.operationType;
    }

    public void setOperationType(int i) {
        this.operationType = i;
    }

    public String getPointsData() {
        return this.pointsData;
    }

    public void setPointsData(String pointsBase64) {
        this.pointsData = pointsBase64;
    }

    /**
     * Compares the first point's type with 60000; it throws when there are no points.
     */
    public boolean isBoard() {
        return points.get(0).type != 60000;
    }

    /**
     * Empties the path but keeps the same list and point objects, and moves drawedPoint back to
     * (0, 0).
     */
    public void rewind() {
        points.clear();
        drawedPoint.set(0.0F, 0.0F);
        pointsBytes.clear();
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeInt(this.number);
        dest.writeString(this.noteUuid);
        dest.writeInt(this.paintAlpha);
        dest.writeInt(this.paintColor);
        dest.writeFloat(this.paintWidth);
        dest.writeInt(this.paintType);
        dest.writeInt(this.operationType);
        dest.writeString(this.pointsData);
        dest.writeTypedList(this.points);
        dest.writeParcelable(this.drawedPoint, flags);
        // Written as a list of boxed Byte values and read back with readList in the Parcel
        // constructor.
        dest.writeList(this.pointsBytes);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, then rebuilds pointsBytes as
     * a new list before filling it.
     */
    protected DrawingPath(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.number = in.readInt();
        this.noteUuid = in.readString();
        this.paintAlpha = in.readInt();
        this.paintColor = in.readInt();
        this.paintWidth = in.readFloat();
        this.paintType = in.readInt();
        this.operationType = in.readInt();
        this.pointsData = in.readString();
        this.points = in.createTypedArrayList(Point.CREATOR);
        this.drawedPoint = in.readParcelable(Point.class.getClassLoader());
        this.pointsBytes = new ArrayList<>();
        in.readList(this.pointsBytes, Byte.class.getClassLoader());
    }

    public static final Parcelable.Creator<DrawingPath> CREATOR =
            new Parcelable.Creator<DrawingPath>() {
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
