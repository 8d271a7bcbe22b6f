package com.android.bt.scale.common.constants;

import android.graphics.Color;

/**
 * 常量
 */
public class ScaleConstants {

    /**
     * 4G电子秤、标签格式等长连接服务的地址（端口7820）
     */
    public static final String NETTY_SERVER_HOST = "127.0.0.1";

    /**
     * 饼图各部分的颜色，按金额从大到小依次使用
     */
    public static final int[] COLORS = {
            Color.rgb(255, 128, 0),
            Color.rgb(64, 158, 255),
            Color.rgb(103, 194, 58),
            Color.rgb(245, 108, 108),
            Color.rgb(144, 102, 222),
            Color.rgb(255, 200, 50),
            Color.rgb(0, 188, 212),
            Color.rgb(233, 30, 99),
            Color.rgb(121, 85, 72),
            Color.rgb(96, 125, 139)
    };

    /**
     * 默认商品名称。下标N对应默认商品图片"def_N.png"
     */
    public static final String[] goodNames = {
            "苹果", "香蕉", "橙子", "梨", "葡萄", "西瓜", "哈密瓜", "桃子", "草莓", "芒果",
            "菠萝", "猕猴桃", "柚子", "橘子", "荔枝", "龙眼", "樱桃", "火龙果", "柠檬", "李子",
            "白菜", "青菜", "菠菜", "芹菜", "生菜", "韭菜", "黄瓜", "西红柿", "茄子", "土豆",
            "萝卜", "胡萝卜", "洋葱", "大蒜", "生姜", "辣椒", "青椒", "冬瓜", "南瓜", "豆角",
            "猪肉", "五花肉", "排骨", "牛肉", "羊肉", "鸡肉", "鸡蛋", "鱼", "虾", "大米"
    };

    /**
     * 常见问题，顺序与QuestionActivity中显示的解答一致
     */
    public static final String[] questions_new = {
            "如何绑定智能电子秤？",
            "商品如何同步到电子秤？",
            "如何连接蓝牙打印机？",
            "如何修改小票的打印内容？",
            "在哪里查看营业统计？",
            "如何添加员工账号？",
            "如何导出交易记录？",
            "电子秤显示离线怎么办？",
            "没有网络时收银的订单会丢失吗？"
    };
}
