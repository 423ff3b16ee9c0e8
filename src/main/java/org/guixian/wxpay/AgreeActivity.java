/*
 * Holds in a static int which operation waits for the user to accept the agreement, stored as the
 * number of an ENUM_OPER_TYPE value rather than the enum itself.
 */
package org.guixian.wxpay;

public class AgreeActivity {

	public enum ENUM_OPER_TYPE {
		OP_NULL(0), OP_PAY(1), OP_LOGIN(2);

		private final int numVal;

		ENUM_OPER_TYPE(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
	}

	// 用户同意协议后待继续的操作
	public static int OPER_TYPE = ENUM_OPER_TYPE.OP_NULL.getNumVal();
	public static boolean isReceiveXieYi = false;
}
