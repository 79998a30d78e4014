/*
 * Mapper bean that dealWithAlarm queries for a vin by did and an alarm's end time.
 */
package uml.tech.bigdata.nrvpMapper;

import java.sql.Timestamp;

import org.springframework.stereotype.Component;

@Component
public interface NrvpMapper {

    String selectVinFromNrvp(String did, Timestamp dataTime);
}
