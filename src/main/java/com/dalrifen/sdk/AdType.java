package com.dalrifen.sdk;

import java.io.Serializable;

/**
 * 广告语类型的接口
 */
public interface AdType extends Serializable {
	/**
	 * 获取广告语类型
	 */
	public abstract int getType();

	/**
	 * 设置广告语类型
	 */
	public abstract void setType(int type);

}
