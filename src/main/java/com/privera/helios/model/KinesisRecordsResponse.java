package com.privera.helios.model;

import java.math.BigDecimal;
import java.util.List;

/** The answer to a put: how many records failed and one record per event sent, in order. */
public class KinesisRecordsResponse
{
	private BigDecimal failedRecordCount;
	private List<KinesisRecordsResponseRecordsItem> records;

	public BigDecimal getFailedRecordCount() { return failedRecordCount; }

	public List<KinesisRecordsResponseRecordsItem> getRecords() { return records; }
}
