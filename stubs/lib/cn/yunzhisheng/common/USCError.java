// Stand-in for the Yunzhisheng speech SDK (an outside service): a recognition error (never raised).
package cn.yunzhisheng.common;

public class USCError {
}
