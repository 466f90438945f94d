/*
 * Holds the fixed string tokens that name each command, in loose groups: drive and file
 * operations, low-level ATA and sector access, fake-bad handling, GPIO, serial-port calls,
 * scanning, comparing, hashing, file processing, write workers, erasing, imaging, SMART, client
 * devices and scripts. Every member is a public static final String set to a literal, so each is a
 * compile-time constant that Java copies into any class that reads it. A changed value therefore
 * takes effect only after those classes are recompiled as well. No two values in the class are
 * equal, so an equality test against these constants matches at most one field.
 */
package Communication;

/**
 * Final, with only static members, so the class works as a namespace; the implicit public
 * constructor would create an object that carries nothing.
 */
public final class Commands
{
    /**
     * Tokens are short, case-sensitive literals, so "idc" is not the same token as this one; any
     * new token must be checked against the whole class, not just its own group, to keep every
     * value distinct.
     */
    public static final String INITIALIZE_DRIVES_CONFIGURATION = "IDC";
    public static final String CHANGE_ROOT_PASSWORD = "CRP";
    public static final String ABORT_OPERATION = "AO";
    public static final String CANCEL_ABORT_OPERATION = "CAO";
    public static final String GET_STATUS_FOR_MONITOR = "GSFM";
    /**
     * ID is also the start of IDC above and IDA below, so telling these apart takes a whole-string
     * comparison.
     */
    public static final String IDENTIFY_DEVICE = "ID";
    public static final String SELECT_FILE_ON_SOURCE = "SELIFOS";
    public static final String OPEN_EXISTING_FILE_ON_TARGET = "OEFOT";
    public static final String CREATE_OR_PREALLOCATE_FILE_ON_TARGET = "COPFOT";
    public static final String CHECK_FILE_ON_TARGET_CHANGED = "CFOTC";
    public static final String GET_FREE_SPACE_EXFAT = "GFSE";
    public static final String FORMAT_DRIVE_EX_FAT = "FDEF";
    /**
     * The four exFAT-format tokens all end in DEF, and FDEF is also the first four letters of
     * FDEFD, the debug variant.
     */
    public static final String ABORT_FORMAT_DRIVE_EX_FAT = "AFDEF";
    public static final String PROGRESS_FORMAT_DRIVE_EX_FAT = "PFDEF";
    public static final String FORMAT_DRIVE_EX_FAT_DEBUG = "FDEFD";
    public static final String LIST_FILES_ON_TARGET = "LFOT";
    public static final String SET_CHANNEL_MODE = "SCM";
    /**
     * PAC is the start of both PAC48 and PACWUTS, so a startsWith test would take either longer
     * token for this one.
     */
    public static final String PROCESS_ATA_COMMAND = "PAC";
    public static final String PROCESS_ATA_COMMAND_48 = "PAC48";
    public static final String PROCESS_ATA_COMMAND_WITH_UNKNOWN_TRANSFER_SIZE = "PACWUTS";
    public static final String READ_BYTE = "RB";
    public static final String READ_SECTOR_DIRECT = "RSD";
    /**
     * RS is the start of RSD, RSI, RSC, RSS, RSMC and RSMART, another reason these tokens can only
     * be told apart by comparing whole strings.
     */
    public static final String READ_STATUS = "RS";
    public static final String READ_STATUS_IMMEDIATE = "RSI";
    public static final String READ_WORD = "RW";
    /**
     * RESET is the single letter R, the shortest token here and the first letter of many others,
     * so it is the one most easily confused by any partial match.
     */
    public static final String RESET = "R";
    public static final String HARD_RESET = "HR";
    public static final String INIT_CHANNEL = "IC";
    public static final String WRITE_BYTE = "WB";
    public static final String WRITE_SECTOR_DIRECT = "WSD";
    public static final String WRITE_WORD = "WW";
    public static final String VERIFY_SECTORS = "SVC";
    public static final String IS_DEVICE_ATTACHED = "IDA";
    /**
     * WRITE_SECTORS and READ_SECTORS_TIMEOUT are bare digits, the only all-numeric tokens in the
     * class; a new numeric token must avoid these two values.
     */
    public static final String WRITE_SECTORS = "9";
    public static final String READ_SECTORS_TIMEOUT = "2";
    /**
     * The five fake-bad tokens share the FBAD ending, so they differ only in their leading
     * letters.
     */
    public static final String GET_STATUS_FAKE_BADS = "STATFBAD";
    public static final String MAKE_FAKE_BADS = "MFBAD";
    public static final String ACTIVATE_FAKE_BADS = "AFBAD";
    public static final String CLEAR_FAKE_BADS = "CFBAD";
    public static final String DEACTIVATE_FAKE_BADS = "DFBAD";
    public static final String ERASE_WITH_PATTERN = "SEWP";
    public static final String GET_LAST_SECTOR_FOR_HEX_VIEWER = "GLSFHV";
    /**
     * The value equals the field name instead of being abbreviated, as with LOAD_STRINGS and
     * SET_NUMBER_FORMAT at the end of the class.
     */
    public static final String SWITCH_COMPRESSION = "SWITCH_COMPRESSION";

    public static final String GPIO_BULK_WRITE = "GW";
    public static final String GPIO_BULK_READ = "GR";
    public static final String GPIO_BEGIN_OPERATION = "GBO";
    public static final String GPIO_END_OPERATION = "GEO";

    //COMMUNICATION_COMMAND
    public static final String COM_IS_OPEN = "CIO";
    /**
     * Every serial-port token begins with C; the get and set pairs differ only in their second
     * letter (CGBR/CSBR, CGPN/CSPN, CGRBT/CSRBT), and CR/CW differ from CRB/CWB only by a trailing
     * B.
     */
    public static final String COM_GET_RECEIVED_BYTES_THRESHOLD = "CGRBT";
    public static final String COM_SET_RECEIVED_BYTES_THRESHOLD = "CSRBT";
    public static final String COM_GET_BAUD_RATE = "CGBR";
    public static final String COM_SET_BAUD_RATE = "CSBR";
    public static final String COM_GET_PORT_NAME = "CGPN";
    public static final String COM_SET_PORT_NAME = "CSPN";
    public static final String COM_OPEN = "CO";
    public static final String COM_CLOSE = "CC";
    public static final String COM_READ = "CR";
    public static final String COM_WRITE = "CW";
    public static final String COM_READ_BYTES = "CRB";
    public static final String COM_WRITE_BYTES = "CWB";
    public static final String COM_DATA_RECEIVED = "CDR";
    public static final String LOG_GET_LAST_RECORDS = "LGLR";
    /**
     * From here many tokens use underscores and readable words, with start, stop or end, and flush
     * tokens in each group, e.g. MS_START, MS_END and MS_FR.
     */
    public static final String MEDIA_SCAN_START = "MS_START";
    public static final String MEDIA_SCAN_END = "MS_END";
    public static final String MEDIA_SCAN_FLUSH_RESULTS = "MS_FR";
    public static final String START_COMPARING = "START_COMP";
    public static final String STOP_COMPARING = "STOP_COMP";
    public static final String FLUSH_COMPARING_RESULTS = "F_COMP_R";
    public static final String START_CALCULATE_HASH = "START_CALC_HASH";
    public static final String FLUSH_CALCULATE_HASH_RESULTS = "F_CALC_HASH_RES";
    public static final String GET_CALCULATE_HASH_CHECKSUM = "GET_CALC_HASH_CHECKSUM";

    public static final String FLUSH_CALCULATE_HASH_SEGMENTED = "F_CALC_HASH_SEG";
    public static final String STOP_CALCULATE_HASH_SEGMENTED = "STOP_CALC_HASH_SEG";

    public static final String START_SEGMENTED_HASH_VERIFICATION = "START_VER_SEG_HASH";
    public static final String ADD_SEGMENT_TO_VERIFY = "ADD_SEG_TO_VER";
    public static final String GET_VERIFYING_SEGMENT_CHECKSUM = "GET_VER_SEG_CHECKSUM";

    /**
     * The file-process tokens spell out their field names, except FLUSH_FILE_PROCESS, whose value
     * starts with F_ like the other flush tokens F_COMP_R, F_CALC_HASH_RES, F_FE_R and F_SF_R.
     */
    public static final String START_FILE_PROCESS = "START_FILE_PROCESS";
    public static final String STOP_FILE_PROCESS = "STOP_FILE_PROCESS";
    public static final String SUSPEND_FILE_PROCESS = "SUSPEND_FILE_PROCESS";
    public static final String RESUME_FILE_PROCESS = "RESUME_FILE_PROCESS";
    public static final String FLUSH_FILE_PROCESS = "F_FILE_PROCESS";
    public static final String SEND_FILE_RANGES_FILE_PROCESS = "SEND_FILE_RANGES_FILE_PROCESS";

    /**
     * WW is the whole value of WRITE_WORD, while START_WW and STOP_WW are different, longer
     * strings, so they don't clash with it.
     */
    public static final String START_WRITE_WORKER = "START_WW";
    public static final String PUT_BLOCK_IN_WRITING_QUEUE = "PBIWQ";
    public static final String FLUSH_WRITING_RESULTS = "FLUSH_WW_RES";
    public static final String STOP_WRITE_WORKER = "STOP_WW";

    public static final String RUN_SH_COMMANDS = "RSC";

    public static final String COMPARE_BLOCK_WITH_PATTERN = "CBWP";
    
    public static final String START_FILL_ERASER = "START_FE";
    public static final String STOP_FILL_ERASER = "STOP_FE";
    public static final String FLUSH_FILL_ERASER_RESULTS = "F_FE_R";
    public static final String GET_SERVER_INFORMATION = "GSI";
    public static final String RESET_SERVER_SOCKETS = "RSS";
    public static final String SEND_LARGE_DATA = "SLD";
    public static final String FLUSH_SIGNATURE_FINDER_RESULTS = "F_SF_R";
    public static final String CLEAR_FILL_ERASE_BUFFER = "C_FE_B";
    public static final String JUST_SEND_BYTES = "JSB";

    public static final String FREE_ALL_COPY_BUFFERS = "FACB";

    public static final String READ_NATIVE_MAX_ADDRESS = "RNMA";
    public static final String READ_SMART = "RSMART";
    public static final String SMART_STATUS = "SSTATUS";
    public static final String MAKE_BAD = "MB";
    public static final String TRIM = "TRIM";
    public static final String SET_MAX_ADDRESS = "SMA";
    public static final String READ_VERIFY = "RVERIFY";
    public static final String READ_SECTOR_MEDIA_CHECK = "RSMC";
    public static final String READ_VERIFY_MEDIA_CHECK = "RVMC";
    public static final String WAIT_READY = "WAITRDY";
    public static final String SCSI_START_STOP_UNIT = "SCSISU";

    public static final String SWITCH_PORT_INTERRUPTS = "SPI";

    public static final String CHECK_DEVICE_ATTACHED_FOR_ALL = "CDAFA";

    public static final String SHOW_BUFFERS = "SB";

    public static final String GET_SYSTEM_DIAGNOSTIC_INFORMATION = "GSDI";

    //imaging
    public static final String IMAGING_FIND_NEXT_BLOCK = "FNB";
    public static final String IMAGING_DOUBLE_CHECK_BLOCK_PROCESSED = "DCBP";
    public static final String IMAGING_BLOCK_PROCESSED = "BP";
    public static final String IMAGING_BLOCK_PROCESSED_WITH_REMOTE_TARGETS = "BPWRT";
    public static final String IMAGING_WRITE_ERROR = "WE";
    public static final String IMAGING_NOTIFY_GROWING_PROGRESS = "NGP";
    public static final String IMAGING_ON_DIRECTION_CHANGED = "ODC";
    public static final String IMAGING_ON_JUMP = "OJ";
    public static final String IMAGING_ON_PROCEED_TO_NEXT_PASS = "OPTNP";
    public static final String IMAGING_FLUSH_LOGS = "IFL";
    public static final String IMAGING_FLUSH_ARTIFACTS = "IFA";
    public static final String IMAGING_STOP_ARTIFACTS = "ISA";
    public static final String IMAGING_STOP_SIGNATURES = "ISS";
    public static final String VALIDATE_REGULAR_EXPRESSIONS = "VRE";
    public static final String IMAGING_MANUAL_JUMP = "MJ";
    public static final String IMAGING_WRITE_REMOTE_TARGETS = "WRT";
    public static final String START_IMAGING = "SI";
    public static final String IMAGING_PREPARE = "IP";
    public static final String IMAGING_PAUSE = "IPAUSE";
    public static final String IMAGING_BEGIN_STOP = "IBS";
    public static final String IMAGING_FINISHED = "IF";
    public static final String IMAGING_IS_SECTOR_PROCESSED = "IISP";
    public static final String IMAGING_APPLY_SETTINGS_ON_SERVER = "ASS";
    public static final String IMAGING_GET_SPEED_STATS = "IGSS";
    public static final String IMAGING_BITLOCKER_GUID_FOUND = "IBGF";

    public static final String SWITCH_SERVER_LOGGING = "SSL";
    public static final String CHECK_SERVER_LOGGING = "CSL";

    public static final String SET_DEVICE_FAMILY = "SDF";

    public static final String GET_SMART_TABLE_HOLDER = "GSTH";
    public static final String GET_SMART_TEMPERATURE_HISTORY = "GSTMP";
    public static final String GET_SMART_ATTRIBUTE_NAME = "GSAN";
    public static final String ARTIFACTS_FINDER_START = "AFS";
    public static final String ARTIFACTS_FINDER_FLUSH_ARTIFACTS = "AFFA";
    public static final String ARTIFACTS_FINDER_FLUSH_RESULTS = "AFFR";
    public static final String MAP_CLIENT_DEVICE = "MCD";
    public static final String UNMAP_CLIENT_DEVICE = "UMCD";
    public static final String READ_CLIENT_DEVICE = "RCD";
    public static final String STOP_WORKER = "SW";
    /**
     * SW_WR is SW plus a suffix, another pair where one token starts with the other.
     */
    public static final String STOP_WORKER_WITHOUT_REMOVE = "SW_WR";
    public static final String GET_CHECKSUM_CALCULATION_STATE = "SGCCS";
    public static final String FLUSH_IMAGING_HASH_SEGMENTED = "FIHS";

    public static final String GET_MAC_ADDRESS_OF_ETHERNET_CARD = "GMAOEC";

    /**
     * The two script tokens share the S_ prefix.
     */
    public static final String SCRIPT_START = "S_START";
    public static final String SCRIPT_GET_LOG = "S_GL";

    public static final String LOAD_STRINGS = "LOAD_STRINGS";
    public static final String SET_NUMBER_FORMAT = "SET_NUMBER_FORMAT";
    public static final String GET_VENDOR_AND_PRODUCT_ID = "GVAPI";
}
