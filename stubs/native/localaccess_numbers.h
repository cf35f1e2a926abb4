/*
 * Data of the local-access stand-in (localaccess.c), which stands for the codebase's query server:
 * the local access numbers it hands out, by country calling code, one or more each. All are
 * fictional, from ranges set aside for drama or testing.
 */
static const struct
  {
  int country;
  const char *number;
  } local_access_numbers[] =
  {
  { 1, "+12025550143" },    /* North America: 555-0100 to 555-0199 */
  { 44, "+442079460321" },  /* United Kingdom: 020 7946 0000 to 0999 */
  { 44, "+441134960458" },  /* United Kingdom: 0113 496 0000 to 0999 */
  { 61, "+61255504321" },   /* Australia: 02 5550 0000 to 9999 */
  { 0, NULL }
  };
