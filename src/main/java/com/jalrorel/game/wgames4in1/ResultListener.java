package com.jalrorel.game.wgames4in1;

/**
 * 绘制回调
 */
public interface ResultListener {

    /**
     * 回调
     *
     * @param result 绘图目标
     */
    void onResult(Graphics result);

}
