/*
 * Name prefixes and patterns for the alarm tables, plus date patterns; SparkApp appends a yyyyMMdd
 * day to the prefix or fills {} with a window length, as in agri_alarm_nearly_7_days.
 */
package uml.tech.bigdata.constant;

public class Constants {
    public static final String AGRI_ALARM_DAY_PRE = "agri_alarm_";
    public static final String AGRI_ALARM_NEARLY_FORMAT = "agri_alarm_nearly_{}_days";
    public static final String AGRI_ALARM = "agri_alarm";

    public static final String TIME_FORMAT = "yyyyMMddHHmmss";
    public static final String DAY_FORMAT = "yyyyMMdd";
    public static final String MONTH_FORMAT = "yyyyMM";
    public static final String YEAR_FORMAT = "yyyy";
}
