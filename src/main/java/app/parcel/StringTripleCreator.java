/*
 * Rebuilds a StringTriple from a parcel written by its writeToParcel, matching fields by id rather
 * than by position.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringTripleCreator implements Parcelable.Creator<StringTriple> {

	@Override
	public StringTriple createFromParcel(Parcel in) {
		String code = null;
		String label = null;
		String detail = null;

		// The header gives the offset where this object ends, and fields are read until the
		// position reaches it. A missing id leaves its string null, and a repeated id keeps the
		// last value.
		int objectEnd = SafeParcelReader.validateObjectHeader(in);
		while (in.dataPosition() < objectEnd) {
			int startField = SafeParcelReader.readHeader(in);
			switch (SafeParcelReader.getFieldId(startField)) {
				case 1:
					code = SafeParcelReader.createString(in, startField);
					break;
				case 2:
					label = SafeParcelReader.createString(in, startField);
					break;
				case 3:
					detail = SafeParcelReader.createString(in, startField);
					break;
				default:
					// Unknown ids are skipped by their stored size, so extra fields from a writer
					// do not stop the read.
					SafeParcelReader.skipUnknownField(in, startField);
					break;
			}
		}
		SafeParcelReader.ensureAtEnd(in, objectEnd);
		
		StringTriple triple = new StringTriple(code, label, detail);
		return triple;
	}

	@Override
	public StringTriple[] newArray(int size) {
		StringTriple[] items = new StringTriple[size];
		return items;
	}
}
