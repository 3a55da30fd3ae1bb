/*
 * Holds a fixed catalogue of byte sequences for opening a cash drawer through a printer, plus
 * per-brand hints that point into that catalogue. ALL_COMMANDS maps display names to byte arrays.
 * BRAND_COMMANDS links each vid to lists of those names. A caller typically maps a vid to names
 * with getRecommendedCommandsForVid or getBrandInfo, looks up the bytes in ALL_COMMANDS, and shows
 * them with getHexString. getCommandStrategy and getCommandInterval then work out how to send a
 * command from the text of its name alone. Everything is a val built once when the object
 * initializes. Brand entries refer to commands by name string, so renaming a map key means
 * changing the same text in BRAND_COMMANDS.
 */
package com.selvolix.weighingscale.service

/**
 * 钱箱打开命令集合
 * 包含多种打印机品牌/型号的标准钱箱开启命令
 */
object DrawerCommands {

    // ========== 标准 ESC/POS 钱箱命令 ==========
    
    // EPSON 标准 (Pin 2 - 引脚0)
    // ESC p m t1 t2
    // 标准: t1=25, t2=250
    private val EPSON_PIN2_NORMAL = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // EPSON 标准 (Pin 5 - 引脚1)
    private val EPSON_PIN5_NORMAL = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // EPSON 脉冲模式 (Pin 2)
    private val EPSON_PIN2_PULSE = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x1E.toByte(), 0xE8.toByte()
    )
    
    // EPSON 脉冲模式 (Pin 5)
    private val EPSON_PIN5_PULSE = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x1E.toByte(), 0xE7.toByte()
    )
    
    // ========== EPSON 的其他可能变体 ==========
    
    // 变体1: ESC p m=0 t1=10 t2=0 (更短脉冲)
    private val EPSON_ALT1 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x0A.toByte(), 0x00.toByte()
    )
    
    // 变体2: ESC p m=1 t1=10 t2=0 (Pin 5 短脉冲)
    private val EPSON_ALT2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x0A.toByte(), 0x00.toByte()
    )
    
    // 变体3: ESC p m=0 t1=20 t2=0
    private val EPSON_ALT3 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x14.toByte(), 0x00.toByte()
    )
    
    // 变体4: ESC p m=1 t1=20 t2=0
    private val EPSON_ALT4 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x14.toByte(), 0x00.toByte()
    )
    
    // 变体5: ESC p m=0 t1=255 t2=0
    private val EPSON_ALT5 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0xFF.toByte(), 0x00.toByte()
    )
    
    // 变体6: ESC p m=1 t1=255 t2=0
    private val EPSON_ALT6 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0xFF.toByte(), 0x00.toByte()
    )
    
    // ========== STAR 命令 ==========
    
    // STAR 标准钱箱命令
    private val STAR_DRAWER1 = byteArrayOf(
        0x1B.toByte(), 0x7C.toByte(), 0x00.toByte()
    )
    
    // STAR 钱箱2
    private val STAR_DRAWER2 = byteArrayOf(
        0x1B.toByte(), 0x7C.toByte(), 0x01.toByte()
    )
    
    // STAR 带初始化的钱箱命令
    private val STAR_DRAWER_INIT = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),  // 初始化
        0x1B.toByte(), 0x7C.toByte(), 0x00.toByte()
    )
    
    // STAR 钱箱2带初始化
    private val STAR_DRAWER_INIT2 = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),  // 初始化
        0x1B.toByte(), 0x7C.toByte(), 0x01.toByte()
    )
    
    // ========== CITIZEN 命令 ==========
    
    // CITIZEN 钱箱命令 - 使用 ESC p 变体
    private val CITIZEN_DRAWER1 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x30.toByte()  // '0' = 字符形式
    )
    
    // CITIZEN 钱箱命令 - 带初始化
    private val CITIZEN_DRAWER2 = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),  // 初始化
        0x1B.toByte(), 0x70.toByte(), 0x30.toByte()
    )
    
    // CITIZEN 备选命令
    private val CITIZEN_ALT = byteArrayOf(
        0x06.toByte(), 0x04.toByte(), 0xFF.toByte()
    )
    
    // ========== 芯烨 命令 ==========
    
    // 芯烨 标准 - 常用: ESC p 0 t1 t2
    private val SEWOO_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 芯烨 Pin5
    private val SEWOO_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 芯烨 变体1: GS f 0
    private val SEWOO_ALT1 = byteArrayOf(
        0x1D.toByte(), 0x66.toByte(), 0x30.toByte(), 0x00.toByte()
    )
    
    // 芯烨 变体2: GS f 1
    private val SEWOO_ALT2 = byteArrayOf(
        0x1D.toByte(), 0x66.toByte(), 0x31.toByte(), 0x00.toByte()
    )
    
    // 芯烨 变体3: DLE DC4
    private val SEWOO_ALT3 = byteArrayOf(
        0x10.toByte(), 0x14.toByte(), 0x01.toByte(), 0x00.toByte(), 0x05.toByte()
    )
    
    // 芯烨 V3: ESC p 0 0 0
    private val SEWOO_ALT4 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x00.toByte(), 0x00.toByte()
    )
    
    // ========== 佳博 命令 ==========
    
    private val MUNBYN_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * Same five bytes as MUNBYN_PIN2 except the selector byte, 0x01 instead of 0x00, which the
     * header comments tie to pin 5. It is exposed as "佳博-Pin5", which the matching brand entry
     * lists as a recommended command.
     */
    private val MUNBYN_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 佳博 带初始化
    private val MUNBYN_INIT = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 佳博 变体: DLE DC4
    private val MUNBYN_ALT1 = byteArrayOf(
        0x10.toByte(), 0x14.toByte(), 0x01.toByte(), 0x00.toByte(), 0x05.toByte()
    )
    
    // ========== XPrinter 命令 ==========
    
    private val XPRINTER_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * The pin-5 counterpart of XPRINTER_PIN2, differing only in the selector byte. It is stored
     * under "XPrinter-Pin5", the second recommended name for its brand entry.
     */
    private val XPRINTER_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * Uses the DLE DC4 form (0x10 0x14), not ESC p. It is byte-for-byte the same as MUNBYN_ALT1,
     * DELI_ALT and the tail of RESET_DRAWER. It is a separate val so that each brand group can
     * have its own map entry, here "XPrinter-ALT".
     */
    private val XPRINTER_ALT = byteArrayOf(
        0x10.toByte(), 0x14.toByte(), 0x01.toByte(), 0x00.toByte(), 0x05.toByte()
    )
    
    // XPrinter GS r
    private val XPRINTER_GS = byteArrayOf(
        0x1D.toByte(), 0x72.toByte(), 0x01.toByte()
    )
    
    // ========== 映美 (Jolimark) 命令 ==========
    
    private val JOLIMARK_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * Pin-5 form of JOLIMARK_PIN2. JOLIMARK_INIT2 below repeats these five bytes after the
     * two-byte reset, so a change to the pulse values here must be copied there.
     */
    private val JOLIMARK_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 映美 带初始化
    private val JOLIMARK_INIT = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 映美 Pin5 带初始化
    private val JOLIMARK_INIT2 = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // ========== 旭荣 命令 ==========
    
    private val DELI_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * Pin-5 form of DELI_PIN2, reachable as "旭荣-Pin5". It is also a recommended name in the brand
     * entry with vid 0x1FC9.
     */
    private val DELI_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * Another copy of the DLE DC4 sequence, mapped as "旭荣-ALT", which is the first alternative
     * listed for its brand. Its name has no strategy keyword, so getCommandStrategy returns SINGLE
     * and getCommandInterval returns 50.
     */
    private val DELI_ALT = byteArrayOf(
        0x10.toByte(), 0x14.toByte(), 0x01.toByte(), 0x00.toByte(), 0x05.toByte()
    )
    
    // ========== 顶尖 命令 ==========
    
    private val TOPEA_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // ========== 飞鹅 命令 ==========
    
    private val FEGOOSE_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * Pin-5 form of FEGOOSE_PIN2, stored as "飞鹅-Pin5". find in getBrandInfo returns the first
     * entry whose vid matches, so list order decides which brand's names come back when two
     * entries share a vid.
     */
    private val FEGOOSE_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 飞鹅 GS a
    private val FEGOOSE_ALT = byteArrayOf(
        0x1D.toByte(), 0x61.toByte(), 0x01.toByte()
    )
    
    // ========== 商灵通 / 普联 命令 ==========
    
    private val SHANGLING_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    /**
     * Same bytes as SHANGLING_PIN2, stored under its own key "普联-标准". No brand entry names that
     * key, so it shows up only through getCommandNames or a direct lookup.
     */
    private val PUSH_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // ========== 通用/其他命令 ==========

    // 复位 + Pin2
    private val RESET_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 复位 + Pin5
    private val RESET_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte()
    )
    
    // 复位 + 钱箱命令
    private val RESET_DRAWER = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),  // 复位 ESC @
        0x10.toByte(), 0x14.toByte(), 0x01.toByte(), 0x00.toByte(), 0x05.toByte()  // DLE DC4
    )
    
    // ========== 扩展命令集 ==========
    
    // 小脉冲时间 (t1=15)
    private val SMALL_PULSE1 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x0F.toByte(), 0x00.toByte()
    )
    
    /**
     * The m=1 partner of SMALL_PULSE1, with t1=15 (0x0F) and t2=0. It is exposed only as "扩展-2".
     * That name contains no keyword, so the helpers give SINGLE and an interval of 50.
     */
    private val SMALL_PULSE2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x0F.toByte(), 0x00.toByte()
    )
    
    // 较长脉冲时间 (t1=40)
    private val LARGE_INTERVAL1 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x28.toByte(), 0x00.toByte()
    )
    
    /**
     * Pin-5 version of LARGE_INTERVAL1 (t1=40, 0x28). It maps to "扩展-4". getCommandInterval only
     * reads names, so this key gets 50 rather than the 200 given to names containing "长脉冲".
     */
    private val LARGE_INTERVAL2 = byteArrayOf(
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x28.toByte(), 0x00.toByte()
    )
    
    // 完整序列: 复位 + 钱箱命令 + 换行
    private val FULL_SEQUENCE_PIN2 = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),  // reset
        0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte(), 0xFA.toByte(),
        0x0A.toByte()  // 换行
    )
    
    /**
     * Eight bytes in a fixed order: the 2-byte ESC @ reset, the 5-byte pin-5 pulse, then a line
     * feed. The reset comes first, so any printer state is cleared before the pulse arrives. The
     * key "完整序列-Pin5" contains "序列", so getCommandStrategy returns WITH_DELAY.
     */
    private val FULL_SEQUENCE_PIN5 = byteArrayOf(
        0x1B.toByte(), 0x40.toByte(),  // reset
        0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte(), 0xFA.toByte(),
        0x0A.toByte()  // 换行
    )
    
    // BEL 信号
    private val BEEP = byteArrayOf(
        0x07.toByte()  // BEL
    )
    
    // ========== 命令发送策略 ==========

    enum class CommandSendStrategy {
        // getCommandStrategy is the only code shown that picks one of these values. Nothing in
        // this object sends bytes, so each value only tells the caller how to transmit.
        SINGLE,       // 单次发送
        MULTI_PULSE,  // 多次脉冲
        WITH_DELAY,   // 带延迟
        WITH_INIT     // 带初始化
    }

    // ========== 打印机品牌命令推荐 ==========

    data class BrandCommandInfo(
        val brandName: String,
        val vid: Int,
        val pid: Int? = null,
        val recommendedCommands: List<String>,
        val alternativeCommands: List<String> = emptyList(),
        val notes: String = ""
    )

    /**
     * 根据品牌推荐命令集
     */
    val BRAND_COMMANDS = listOf(
        BrandCommandInfo(
            brandName = "爱普生 (Epson)",
            vid = 0x04B8,
            recommendedCommands = listOf("EPSON-Pin2-标准", "EPSON-Pin5-标准"),
            alternativeCommands = listOf("EPSON-ALT1", "EPSON-ALT2"),
            notes = "EPSON系列标准ESC/POS命令"
        ),
        BrandCommandInfo(
            brandName = "旭荣",
            vid = 0x1FC9,
            recommendedCommands = listOf("旭荣-标准", "旭荣-Pin5"),
            alternativeCommands = listOf("旭荣-ALT", "EPSON-Pin2-标准"),
            notes = "旭荣小票打印机"
        ),
        BrandCommandInfo(
            brandName = "佳博",
            vid = 0x0483,
            recommendedCommands = listOf("佳博-标准", "佳博-Pin5"),
            alternativeCommands = listOf("佳博-ALT1", "佳博-ALT2"),
            notes = "佳博打印机系列"
        ),
        BrandCommandInfo(
            brandName = "映美 (Jolimark)",
            vid = 0x04F9,
            recommendedCommands = listOf("映美-标准", "映美-Pin5"),
            alternativeCommands = listOf("映美-ALT1", "映美-ALT2"),
            notes = "映美打印机"
        ),
        BrandCommandInfo(
            brandName = "芯烨",
            vid = 0x1504,
            recommendedCommands = listOf("芯烨-标准", "芯烨-Pin5"),
            alternativeCommands = listOf("芯烨-ALT1", "芯烨-ALT2", "芯烨-ALT3"),
            notes = "芯烨标签打印机"
        ),
        BrandCommandInfo(
            brandName = "资江",
            vid = 0x0DD4,
            recommendedCommands = listOf("芯烨-标准", "芯烨-Pin5"),
            alternativeCommands = listOf("芯烨-V3", "GS-r-钱箱1"),
            notes = "资江(芯烨兄弟)"
        ),
        BrandCommandInfo(
            brandName = "XPrinter",
            vid = 0x2D37,
            recommendedCommands = listOf("XPrinter-Pin2", "XPrinter-Pin5"),
            alternativeCommands = listOf("XPrinter-ALT", "XPrinter-GSr"),
            notes = "XPrinter系列"
        ),
        BrandCommandInfo(
            brandName = "飞鹅",
            vid = 0x0483,
            recommendedCommands = listOf("飞鹅-Pin2", "飞鹅-Pin5"),
            alternativeCommands = listOf("飞鹅-ALT", "GS-a-1"),
            notes = "飞鹅打印机"
        ),
        BrandCommandInfo(
            brandName = "商灵通",
            vid = 0x0416,
            recommendedCommands = listOf("商灵通-标准"),
            alternativeCommands = listOf("EPSON-Pin2-标准"),
            notes = "商灵通POS设备"
        ),
        BrandCommandInfo(
            brandName = "芝柯",
            vid = 0x0415,
            recommendedCommands = listOf("芝柯-标准"),
            alternativeCommands = listOf("EPSON-Pin2-标准", "简单脉冲"),
            notes = "芝柯打印机"
        ),
        BrandCommandInfo(
            brandName = "智盟",
            vid = 0x04D8,
            recommendedCommands = listOf("智盟-标准"),
            alternativeCommands = listOf("EPSON-Pin2-标准", "GS-a-1"),
            notes = "智盟打印机"
        ),
        // TSC 打印机
        BrandCommandInfo(
            brandName = "TSC",
            vid = 0x0548,
            recommendedCommands = listOf("芯烨-标准", "简单脉冲"),
            alternativeCommands = listOf("GS-r-钱箱1"),
            notes = "TSC标签打印机"
        ),
        // Star Micronics 打印机
        BrandCommandInfo(
            brandName = "Star Micronics",
            vid = 0x0519,
            recommendedCommands = listOf("STAR-钱箱1", "STAR-钱箱2"),
            alternativeCommands = listOf("STAR-钱箱开", "STAR-复位+钱箱"),
            notes = "Star系列打印机"
        ),
        // 南潮打印机
        BrandCommandInfo(
            brandName = "南潮",
            vid = 0x1D6B,
            recommendedCommands = listOf("南潮-标准"),
            alternativeCommands = listOf("EPSON-Pin2-标准", "简单脉冲"),
            notes = "南潮设备"
        ),
        // CH340 USB转串口设备
        BrandCommandInfo(
            brandName = "CH340 (USB转串口)",
            vid = 0x1A86,
            recommendedCommands = listOf("简单脉冲", "简单脉冲x3"),
            alternativeCommands = listOf("串口-脉冲", "串口-脉冲串"),
            notes = "CH340芯片USB转串口设备"
        ),
        // PL2303 USB转串口设备
        BrandCommandInfo(
            brandName = "PL2303 (USB转串口)",
            vid = 0x067B,
            recommendedCommands = listOf("简单脉冲", "简单脉冲x3"),
            alternativeCommands = listOf("串口-脉冲", "串口-脉冲串"),
            notes = "PL2303芯片USB转串口设备"
        ),
        // FTDI USB转串口设备
        BrandCommandInfo(
            brandName = "FTDI (USB转串口)",
            vid = 0x0403,
            recommendedCommands = listOf("简单脉冲", "简单脉冲x3"),
            alternativeCommands = listOf("串口-脉冲", "串口-脉冲串"),
            notes = "FTDI芯片USB转串口设备"
        )
    )

    /**
     * 获取所有命令的名称列表
     */
    fun getCommandNames(): List<String> = ALL_COMMANDS.keys.toList()
    
    /**
     * 获取命令的十六进制字符串表示
     */
    fun getHexString(name: String): String {
        // An unknown name returns the fixed text "未知" instead of null or an exception. Callers
        // therefore get a String either way and must compare against that text to detect a missing
        // key.
        val cmd = ALL_COMMANDS[name] ?: return "未知"
        // Each byte becomes two uppercase hex digits separated by spaces. Java's %X prints a
        // negative Byte in unsigned form, so 0xFA (stored as -6) shows as "FA". For example,
        // "通用-复位+Pin2" yields "1B 40 1B 70 00 19 FA".
        return cmd.joinToString(" ") { "%02X".format(it) }
    }
    
    /**
     * 根据打印机 VID 推荐命令
     */
    fun getRecommendedCommandsForVid(vid: Int): List<String> {
        // find returns the first brand whose vid matches, so earlier entries win on a shared vid.
        // With no match, the result falls back to the first ten map keys. mapOf keeps insertion
        // order, so these are the four standard/pulse entries and the six ALT entries that open
        // ALL_COMMANDS. The returned names are not checked against ALL_COMMANDS.
        return BRAND_COMMANDS.find { it.vid == vid }?.recommendedCommands
            ?: ALL_COMMANDS.keys.toList().take(10)
    }

    /**
     * 获取品牌信息
     */
    fun getBrandInfo(vid: Int): BrandCommandInfo? {
        // Uses the same first-match rule as getRecommendedCommandsForVid and returns null when no
        // entry has this vid. There is no fallback list here.
        return BRAND_COMMANDS.find { it.vid == vid }
    }

    /**
     * 获取命令发送策略
     */
    fun getCommandStrategy(commandName: String): CommandSendStrategy {
        // Only the name text is read, never the bytes or whether the name exists in ALL_COMMANDS.
        // Branches are tried top to bottom and the first hit wins, so the order of these checks
        // decides the result for names that match several keywords.
        return when {
            // Catches "长脉冲-Pin2", "简单脉冲x3", "串口-脉冲串" and "BEL"-free names such as "简单脉冲". Because
            // this branch comes first, a name holding both "脉冲" and "复位" would still get
            // MULTI_PULSE.
            commandName.contains("脉冲") || commandName.contains("简单") -> CommandSendStrategy.MULTI_PULSE
            // Reached only when no pulse keyword matched. For example, "通用-复位+Pin2" and
            // "STAR-复位+钱箱" both contain "复位" and get WITH_INIT.
            commandName.contains("复位") || commandName.contains("初始化") -> CommandSendStrategy.WITH_INIT
            // "完整序列-Pin2" has none of the earlier keywords but contains "序列", so it lands here. An
            // unknown or empty name matches nothing and falls through to SINGLE.
            commandName.contains("序列") || commandName.contains("完整") -> CommandSendStrategy.WITH_DELAY
            else -> CommandSendStrategy.SINGLE
        }
    }

    /**
     * 获取命令的重复间隔
     */
    fun getCommandInterval(commandName: String): Long {
        // Like getCommandStrategy, this reads only the name and does no map lookup. A name that is
        // not a key still gets the default of 50.
        return when {
            // Must stay before the next branch, because every name containing "长脉冲" also contains
            // "脉冲". Swapping them would give "长脉冲-Pin5" 100 instead of 200.
            commandName.contains("长脉冲") -> 200L
            // For example, "简单脉冲x5" and "串口-脉冲串" reach this branch and get 100. "EPSON-ALT1"
            // matches neither branch and gets 50.
            commandName.contains("脉冲") -> 100L
            else -> 50L
        }
    }

    // 所有命令的映射表
    val ALL_COMMANDS: Map<String, ByteArray> = mapOf(
        // EPSON 标准 (主要推荐)
        "EPSON-Pin2-标准" to EPSON_PIN2_NORMAL,
        "EPSON-Pin5-标准" to EPSON_PIN5_NORMAL,
        "EPSON-Pin2-脉冲" to EPSON_PIN2_PULSE,
        "EPSON-Pin5-脉冲" to EPSON_PIN5_PULSE,
        
        // EPSON 变体 (备选)
        "EPSON-ALT1" to EPSON_ALT1,
        "EPSON-ALT2" to EPSON_ALT2,
        "EPSON-ALT3" to EPSON_ALT3,
        "EPSON-ALT4" to EPSON_ALT4,
        "EPSON-ALT5" to EPSON_ALT5,
        "EPSON-ALT6" to EPSON_ALT6,
        
        // STAR
        "STAR-钱箱1" to STAR_DRAWER1,
        "STAR-钱箱2" to STAR_DRAWER2,
        "STAR-钱箱开" to STAR_DRAWER_INIT,
        "STAR-钱箱开2" to STAR_DRAWER_INIT2,
        "STAR-复位+钱箱" to byteArrayOf(0x1B.toByte(), 0x40.toByte(), 0x1B.toByte(), 0x7C.toByte(), 0x00.toByte()),
        
        // CITIZEN
        "CITIZEN-1" to CITIZEN_DRAWER1,
        "CITIZEN-2" to CITIZEN_DRAWER2,
        "CITIZEN-ALT" to CITIZEN_ALT,
        
        // 芯烨
        "芯烨-标准" to SEWOO_PIN2,
        "芯烨-Pin5" to SEWOO_PIN5,
        "芯烨-ALT1" to SEWOO_ALT1,
        "芯烨-ALT2" to SEWOO_ALT2,
        "芯烨-ALT3" to SEWOO_ALT3,
        "芯烨-V3" to SEWOO_ALT4,
        
        // 佳博
        "佳博-标准" to MUNBYN_PIN2,
        "佳博-Pin5" to MUNBYN_PIN5,
        "佳博-ALT1" to MUNBYN_INIT,
        "佳博-ALT2" to MUNBYN_ALT1,
        
        // XPrinter
        "XPrinter-Pin2" to XPRINTER_PIN2,
        "XPrinter-Pin5" to XPRINTER_PIN5,
        "XPrinter-ALT" to XPRINTER_ALT,
        "XPrinter-GSr" to XPRINTER_GS,
        
        // 映美
        "映美-标准" to JOLIMARK_PIN2,
        "映美-Pin5" to JOLIMARK_PIN5,
        "映美-ALT1" to JOLIMARK_INIT,
        "映美-ALT2" to JOLIMARK_INIT2,
        
        // 旭荣
        "旭荣-标准" to DELI_PIN2,
        "旭荣-Pin5" to DELI_PIN5,
        "旭荣-ALT" to DELI_ALT,
        
        // 顶尖
        "顶尖-标准" to TOPEA_PIN2,
        
        // 飞鹅
        "飞鹅-Pin2" to FEGOOSE_PIN2,
        "飞鹅-Pin5" to FEGOOSE_PIN5,
        "飞鹅-ALT" to FEGOOSE_ALT,
        
        // 商灵通
        "商灵通-标准" to SHANGLING_PIN2,
        
        // 普联
        "普联-标准" to PUSH_PIN2,
        
        // 通用/复位
        "通用-复位+Pin2" to RESET_PIN2,
        "通用-复位+Pin5" to RESET_PIN5,
        "通用-复位+钱箱" to RESET_DRAWER,
        "通用-复位" to byteArrayOf(0x1B.toByte(), 0x40.toByte()),
        
        // GS 命令 (某些设备)
        "GS-r-钱箱1" to byteArrayOf(0x1D.toByte(), 0x66.toByte(), 0x30.toByte()),
        "GS-r-钱箱2" to byteArrayOf(0x1D.toByte(), 0x66.toByte(), 0x31.toByte()),
        "GS-r-ALT1" to byteArrayOf(0x1D.toByte(), 0x72.toByte(), 0x01.toByte()),
        "GS-r-ALT2" to byteArrayOf(0x1D.toByte(), 0x72.toByte(), 0x02.toByte()),
        "GS-a-1" to byteArrayOf(0x1D.toByte(), 0x61.toByte(), 0x01.toByte()),
        "GS-a-2" to byteArrayOf(0x1D.toByte(), 0x61.toByte(), 0x02.toByte()),
        
        // 端口命令
        "端口-Pin2" to byteArrayOf(0x1B.toByte(), 0x70.toByte(), 0x00.toByte()),
        "端口-Pin5" to byteArrayOf(0x1B.toByte(), 0x70.toByte(), 0x01.toByte()),
        "端口-Pin2-2B" to byteArrayOf(0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x19.toByte()),
        "端口-Pin5-2B" to byteArrayOf(0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x19.toByte()),

        // 长脉冲命令
        "长脉冲-Pin2" to byteArrayOf(0x1B.toByte(), 0x70.toByte(), 0x00.toByte(), 0x32.toByte(), 0x00.toByte()),
        "长脉冲-Pin5" to byteArrayOf(0x1B.toByte(), 0x70.toByte(), 0x01.toByte(), 0x32.toByte(), 0x00.toByte()),

        // 简单脉冲命令 (BEL 信号)
        "简单脉冲" to byteArrayOf(0x07.toByte()),
        "简单脉冲x3" to byteArrayOf(0x07.toByte(), 0x07.toByte(), 0x07.toByte()),
        "简单脉冲x5" to byteArrayOf(0x07.toByte(), 0x07.toByte(), 0x07.toByte(), 0x07.toByte(), 0x07.toByte()),

        // BEL 信号
        "BEL" to BEEP,

        // 串口钱箱命令
        "串口-脉冲" to byteArrayOf(0x07.toByte()),
        "串口-脉冲串" to byteArrayOf(0x07.toByte(), 0x07.toByte(), 0x07.toByte()),

        // 南潮打印机
        "南潮-标准" to EPSON_PIN2_NORMAL,
        
        // 芝柯
        "芝柯-标准" to EPSON_PIN2_NORMAL,
        
        // 智盟
        "智盟-标准" to EPSON_PIN2_NORMAL,
        
        // 得利捷
        "得利捷-标准" to EPSON_PIN2_NORMAL,
        
        // 霍尼韦尔
        "霍尼韦尔-标准" to EPSON_PIN2_NORMAL,
        
        // 扩展命令
        "扩展-1" to SMALL_PULSE1,
        "扩展-2" to SMALL_PULSE2,
        "扩展-3" to LARGE_INTERVAL1,
        "扩展-4" to LARGE_INTERVAL2,
        
        // 完整序列 (复位后发钱箱命令)
        "完整序列-Pin2" to FULL_SEQUENCE_PIN2,
        "完整序列-Pin5" to FULL_SEQUENCE_PIN5
    )
}
