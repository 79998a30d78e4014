/*
 * MyBatis mapper for the alarm tables, where every method takes the table name at call time, so
 * one method serves agri_alarm, each agri_alarm_yyyyMMdd day table and each
 * agri_alarm_nearly_N_days window table. SparkApp calls dropTable right before createAlarmTable on
 * every rebuild, and processDay sends AlarmBean rows to insertAlarmData in batches.
 */
package uml.tech.bigdata.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.bean.AlarmBean;

@Component
public interface AlarmMapper {

    void dropTable(@Param("tableName") String tableName);

    void createAlarmTable(@Param("tableName") String tableName);

    int insertAlarmData(@Param("tableName") String tableName, @Param("list") List<AlarmBean> list);

    void insertFromDay(@Param("tableName") String tableName, @Param("fromTableName") String fromTableName);

    void delExpiredByEndTime(@Param("tableName") String tableName, @Param("endTime") String endTime);

    void delExpiredByUpdateTime(@Param("tableName") String tableName, @Param("updateTime") String updateTime);

    void insertFromAlarm(@Param("tableName") String tableName, @Param("startTime") String startTime, @Param("endTime") String endTime);

    void delByDay(@Param("tableName") String tableName, @Param("startTime") String startTime, @Param("endTime") String endTime);
}
