/*
 * Plain mutable holder with one getter and setter per column and no logic of its own; every field
 * is a boxed or object type that starts as null, so a column left unset stays distinct from 0.
 */
package uml.tech.bigdata.bean;

import java.sql.Timestamp;

/**
 * One alarm row of agri_alarm and of its day and window tables.
 */
public class AlarmBean {
    /**
     * Null until setId is called; a Long rather than a long lets a missing id be told apart from
     * 0.
     */
    private Long id;
    private String did;
    private String vin;
    private String code;
    private String name;
    private String type;
    private String level;
    /**
     * Together with endTime this bounds one alarm span; nothing here checks that either is set or
     * that endTime is not before startTime.
     */
    private Timestamp startTime;
    private Timestamp endTime;
    /**
     * The start coordinates go with startTime and the end coordinates with endTime; each may be
     * null on its own, since nothing here ties them together.
     */
    private Double startLon;
    private Double startLat;
    private Double endLon;
    private Double endLat;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public Double getStartLon() {
        return startLon;
    }

    public void setStartLon(Double startLon) {
        this.startLon = startLon;
    }

    public Double getStartLat() {
        return startLat;
    }

    public void setStartLat(Double startLat) {
        this.startLat = startLat;
    }

    public Double getEndLon() {
        return endLon;
    }

    public void setEndLon(Double endLon) {
        this.endLon = endLon;
    }

    public Double getEndLat() {
        return endLat;
    }

    public void setEndLat(Double endLat) {
        this.endLat = endLat;
    }
}
