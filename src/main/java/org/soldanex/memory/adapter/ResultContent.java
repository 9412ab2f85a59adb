/*
 * One result row: item, value and an optional delta text.
 */
package org.soldanex.memory.adapter;

import lombok.Data;

@Data
public class ResultContent {
    private String item;
    private String valueData;
    private String delta;
}
