package com.privera.helios.model;

/** The answer for one event: the shard that took it, none when it was refused. */
public class KinesisRecordsResponseRecordsItem
{
	private String shardId;

	public String getShardId() { return shardId; }
}
