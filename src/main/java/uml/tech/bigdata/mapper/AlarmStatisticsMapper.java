/*
 * MyBatis mapper for the month step: SparkApp drops day table names for which checkTableExist
 * gives blank, then calls delOldData and insertIntoStatisticsFromDay with the yyyyMM month.
 */
package uml.tech.bigdata.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface AlarmStatisticsMapper {
    void insertIntoStatisticsFromDay(@Param("list") List<String> dayTableList, @Param("monthStart") String monthStartTable, @Param("month") String month);

    String checkTableExist(@Param("tb_name") String tableName);

    Integer delOldData(String month);

}
