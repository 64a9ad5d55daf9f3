/*
 * Holds an array of TransferableFile as a result under "result", empty by default and declared as
 * TransferableFile[]. A single file can be wrapped as a one-element array, and addFile appends by
 * copying into a new array.
 */
package com.valrotra.datamodel.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrotra.datamodel.TransferableFile;

import java.util.ArrayList;
import java.util.Arrays;

public class FileListResult extends Result {

    @JsonProperty("result")
	private TransferableFile[] value = new TransferableFile[0];
    private static final long serialVersionUID = -2360925503908123016L;

    public FileListResult(TransferableFile value)
	{
		this.value = new TransferableFile[]{value};
	}

	public FileListResult(TransferableFile[] value) {
		super();
		this.value = value;
	}

    @JsonIgnore
	public TransferableFile[] getValue() {
		return value;
	}


	public void setValue(TransferableFile[] value) {
		this.value = value;
	}

	public FileListResult() {

	}
	/**
	 * Arrays.asList on a null array throws, so this needs a non-null value, unlike
	 * EntityListResult.addEntity.
	 */
	public void addFile(TransferableFile unmarshal) {
		ArrayList<TransferableFile> files = new ArrayList<>(Arrays.asList(value));
		files.add(unmarshal);
		value = files.toArray(new TransferableFile[0]);
	}

	@Override
	public Object getJsonValue() {
		return value;
	}

	@Override
	public Class getV2Type() {
		return TransferableFile[].class;
	}
}
