/*
 * A CPU record plus its list place as text.
 */
package org.soldanex.memory.adapter;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.soldanex.memory.CPURequest;

@Data
@EqualsAndHashCode(callSuper = true)
public class RankContent extends CPURequest {
    private String sortidx;
}
