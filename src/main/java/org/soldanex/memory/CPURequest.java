/*
 * Holds device and CPU description values, all as plain strings; Lombok's @Data generates getters,
 * setters, equals, hashCode and toString for every field.
 */
package org.soldanex.memory;

import lombok.Data;

@Data
public class CPURequest {
    private String socname;
    private String RELEASE;
    private String HARDWARE;
    private String MODEL;
    private String MANUFACTURER;
    private String BRAND;
    private String PRODUCT;
    private String CPU_ABI;
    private String CPU_ABI2;
    private String cpucorenum;
    private String singlecore;
    private String multicore;
}
