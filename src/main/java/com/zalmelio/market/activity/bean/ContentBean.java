/*
 * Holds one page of comments for an app together with the app's rating totals.
 * DataHelper.getContentBean appends the comments to the list and sets the summary from the same
 * reply.
 */
package com.zalmelio.market.activity.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of comments with the app's rating summary. The per-star counts are doubles, so that
 * dividing one by pointCount gives a share and not an integer quotient.
 */
public class ContentBean {
    private final List<Content> list = new ArrayList<>();
    private double score;
    private int pointCount;
    /**
     * With point5Count 30 and pointCount 40, 30 / 40 gives 0.75; an int count would have given 0.
     */
    private double point1Count, point2Count, point3Count, point4Count, point5Count;

    public List<Content> getList() {
        return list;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getPointCount() {
        return pointCount;
    }

    public void setPointCount(int pointCount) {
        this.pointCount = pointCount;
    }

    public double getPoint1Count() {
        return point1Count;
    }

    public double getPoint2Count() {
        return point2Count;
    }

    public double getPoint3Count() {
        return point3Count;
    }

    public double getPoint4Count() {
        return point4Count;
    }

    public double getPoint5Count() {
        return point5Count;
    }

    /**
     * The five star counts are only set together, each defaulting to 0 when the reply lacks it.
     */
    public void setPointCounts(double point1Count, double point2Count, double point3Count, double point4Count, double point5Count) {
        this.point1Count = point1Count;
        this.point2Count = point2Count;
        this.point3Count = point3Count;
        this.point4Count = point4Count;
        this.point5Count = point5Count;
    }
}
