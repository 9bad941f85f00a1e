/*
 * Holds three strings and writes them in the safe-parcel format as field ids 1, 2 and 3 inside one
 * object header; StringTripleCreator reads the same ids back, so the two must change together.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringTriple extends AbstractSafeParcelable {
	
	public static final Parcelable.Creator<StringTriple> CREATOR = new StringTripleCreator();

	public final String code;
	public final String label;
	public final String detail;
	
	public StringTriple(String code, String label, String detail) {
		super();
		this.code = code;
		this.label = label;
		this.detail = detail;
	}
	
	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int header = SafeParcelWriter.beginObjectHeader(out);
		SafeParcelWriter.writeString(out, 1, code, false);
		SafeParcelWriter.writeString(out, 2, label, false);
		// Because writeNull is false, a null string is left out instead of written, and the
		// creator then keeps that field null.
		SafeParcelWriter.writeString(out, 3, detail, false);
		SafeParcelWriter.finishObjectHeader(out, header);
	}
	
}
