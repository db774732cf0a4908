// Stand-in for the Walk Score client library's com.walkscore.constants.WalkScoreStatus (not served by any
// registry): the numeric "status" of a Walk Score API answer, read by Gson into WalkScoreResult.
package com.walkscore.constants;

import com.google.gson.annotations.SerializedName;

public enum WalkScoreStatus {
	@SerializedName("1") OK,
	@SerializedName("2") CALCULATING,
	@SerializedName("30") INVALID_COORDINATES,
	@SerializedName("40") INVALID_API_KEY,
	@SerializedName("41") QUOTA_EXCEEDED,
	@SerializedName("42") IP_BLOCKED
}
