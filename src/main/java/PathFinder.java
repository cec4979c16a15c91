/**
 * Finds a grid path with A* search over cells numbered x + y * width. A cell with any nonzero
 * blocking byte is impassable, and each step costs a straight or diagonal amount plus a penalty
 * when the heading changes. init must run first to set the grid, the costs and the 768-entry node
 * arrays. findPath then clears those arrays, runs the search and leaves the result for
 * getPathLength, getPathX and getPathY. The open list is a doubly linked list through openPrev and
 * openNext, kept sorted by cost plus heuristic so its head is the next node to expand.
 */
final class PathFinder
{
    /**
     * Pairs of (dx, dy) with y growing downward, so North is -1; the first four are orthogonal and
     * the last four diagonal, so a directionCount of 4 keeps moves orthogonal and any index of 4
     * or more uses diagonalCost.
     */
    private static int[] DIRECTIONS = {
        0,  -1, // North
        0,   1, // South
        -1,  0, // West
        1,   0, // East
        -1, -1, // NorthWest
        1,  -1, // NorthEast
        -1,  1, // SouthWest
        1,   1  // SouthEast
    };

    private short[] parent;
    private short[] openPrev;
    private short[] openNext;
    /**
     * Cost so far of each node, which doubles as the closed marker when set to -1; values and node
     * indices are shorts, so the grid must hold at most 768 cells and costs must stay within the
     * short range.
     */
    private short[] cost;
    private short[] heuristic;
    private int straightCost;
    private int diagonalCost;
    private int turnPenalty;
    private int directionCount;
    private int gridWidth;
    private int gridHeight;
    private byte[] blockedMap;
    private int blockedMask;
    private short[] pathNodes;
    private int pathLength;
    /**
     * Index of the lowest-scoring open node, or -1 when the open list is empty; a lone head has
     * both links at -1, so membership tests check it separately.
     */
    private int openHead;

    /**
     * @param gridWidth width of the grid in cells
     * @param gridHeight height of the grid in cells
     * @param blockedMap blocking flags of each cell
     * @param straightCost (Orthogonal movement cost)
     * @param diagonalCost diagonal movement cost
     * @param turnPenalty extra cost when the direction changes
     * @param directionCount number of directions to try (4 for orthogonal moves only)
     */
    final void init(final int gridWidth, final int gridHeight, final byte[] blockedMap, int straightCost, int diagonalCost, int turnPenalty, int directionCount)
    {
        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;
        this.blockedMap = blockedMap;

        // A mask with all bits set means any nonzero cell value blocks movement.
        this.blockedMask = -1;

        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.turnPenalty = turnPenalty;
        this.directionCount = directionCount;

        this.parent = new short[768];
        this.openPrev = new short[768];
        this.openNext = new short[768];
        this.cost = new short[768];
        this.heuristic = new short[768];

        this.openHead = -1;

        this.pathNodes = new short[768];
        // A value of -1 means no path, which getPathLength reports as 0.
        this.pathLength = -1;
    }

    /**
     * A* search from (startX, startY) to (endX, endY). The found path is
     * stored from the end node back to the start node.
     */
    final void findPath(int startX, int startY, int direction, int endX, int endY)
    {
        final int width = this.gridWidth;
        final int height = this.gridHeight;

        // reset pathfinder state
        for (int i = 0; i < this.parent.length; i++)
        {
            this.parent[i] = -1;
            this.openPrev[i] = -1;
            this.openNext[i] = -1;
            this.cost[i] = 0;
            this.heuristic[i] = 0;
            this.pathNodes[i] = 0;
        }

        this.openHead = -1;

        int currentNode = startX + startY * width;
        while (currentNode != -1)
        {
            // The start node is not in the open list yet, so this first call only clears its
            // links; later passes pop the head.
            removeOpen(currentNode);

            // take the cost of the current node and mark it closed
            int nodeCost = this.cost[currentNode];
            // The cost must be read before this overwrite, because -1 is the value later neighbour
            // checks treat as closed.
            this.cost[currentNode] = -1;
            this.heuristic[currentNode] = -1;

            int currX = currentNode % width;
            int currY = currentNode / width;

            // The goal is tested when it is popped rather than when first discovered, so a cheaper
            // route found in the meantime can still replace its parent.
            if (currX == endX && currY == endY)
            {
                break;
            }

            for (int i = 0; i < this.directionCount; i++)
            {
                int nextX = currX + DIRECTIONS[(i << 1)];
                int nextY = currY + DIRECTIONS[(i << 1) + 1];

                // ensure the position is within bounds
                if (nextX < 0 || nextX >= width || nextY < 0 || nextY >= height)
                {
                    continue;
                }

                int nextNode = nextX + nextY * width;

                // skip nodes that are already closed
                if (this.cost[nextNode] == -1)
                {
                    continue;
                }

                // basic movement cost
                int stepCost = (i >= 4) ? this.diagonalCost : this.straightCost;

                // A diagonal step is refused if either orthogonal cell it passes between is
                // blocked; North-West from (3,3), for example, needs (2,3) and (3,2) clear. These
                // reads stay in bounds because the target cell already passed the bounds check.
                if (i >= 4)
                {
                    switch (i)
                    {
                        case 4: // North-West
                            if ((blockedMap[currY * gridWidth + (currX - 1)] & blockedMask) != 0)
                            {
                                continue;
                            }
                            if ((blockedMap[(currY - 1) * gridWidth + currX] & blockedMask) != 0)
                            {
                                continue;
                            }
                            break;
                        case 5: // North-East
                            if ((blockedMap[currY * gridWidth + (currX + 1)] & blockedMask) != 0)
                            {
                                continue;
                            }
                            if ((blockedMap[(currY - 1) * gridWidth + currX] & blockedMask) != 0)
                            {
                                continue;
                            }
                            break;
                        case 6: // South-West
                            if ((blockedMap[currY * gridWidth + (currX - 1)] & blockedMask) != 0)
                            {
                                continue;
                            }
                            if ((blockedMap[(currY + 1) * gridWidth + currX] & blockedMask) != 0)
                            {
                                continue;
                            }
                            break;
                        case 7: // South-East
                            if ((blockedMap[currY * gridWidth + (currX + 1)] & blockedMask) != 0)
                            {
                                continue;
                            }
                            if ((blockedMap[(currY + 1) * gridWidth + currX] & blockedMask) != 0)
                            {
                                continue;
                            }
                            break;
                    }
                }

                // skip if the node is blocked
                if ((blockedMap[nextY * gridWidth + nextX] & blockedMask) != 0)
                {
                    continue;
                }

                // calculate the total cost including turn
                int totalCost = nodeCost + stepCost + ((direction == i) ? 0 : turnPenalty);
                int dx = Math.abs(nextX - endX);
                int dy = Math.abs(nextY - endY);
                int heuristicCost = 0;

                // Four directions use Manhattan distance times straightCost, otherwise octile
                // distance is used: with dx 5, dy 2, straight 10 and diagonal 14 the estimate is
                // 14 * 2 + 10 * 3 = 58, against 70 with four directions.
                if (directionCount == 4)
                {
                    heuristicCost = straightCost * (dx + dy);
                }
                else if (dx > dy)
                {
                    heuristicCost = diagonalCost * dy + straightCost * (dx - dy);
                }
                else
                {
                    heuristicCost = diagonalCost * dx + straightCost * (dy - dx);
                }

                // add to the open list if necessary
                if (this.openPrev[nextNode] == -1 && this.openNext[nextNode] == -1 && this.openHead != nextNode)
                {
                    // This branch runs when the node has no links and is not the head, which makes
                    // it new; closed nodes were skipped earlier, so the else branch only meets
                    // open nodes.
                    this.parent[nextNode] = (short) currentNode;

                    this.cost[nextNode] = (short) totalCost;
                    this.heuristic[nextNode] = (short) heuristicCost;

                    insertOpen(nextNode);
                }
                else if (this.cost[nextNode] > totalCost)
                {
                    // The stored heuristic stays valid because it depends only on the cell; the
                    // lower cost improves the score, so the node must move forward in the sorted
                    // list.
                    this.parent[nextNode] = (short) currentNode;
                    this.cost[nextNode] = (short) totalCost;

                    // reinsert the node to reflect updated priority
                    removeOpen(nextNode);
                    insertOpen(nextNode);
                }
            }

            currentNode = openHead;

            // update the direction towards the next node
            if (openHead != -1)
            {
                // The new heading depends only on the step from parent to node, as an index into
                // DIRECTIONS: a column change sets East or West, turned diagonal by a row change,
                // a pure row change sets North or South, and no change sets 0.
                int lastNode = this.parent[currentNode];
                if (currentNode % width != lastNode % width)
                {
                    if (currentNode % width > lastNode % width)
                    {
                        direction = 3; // East
                    }
                    else
                    {
                        direction = 2; // West
                    }
                    if (currentNode / width != lastNode / width)
                    {
                        direction += (currentNode / width > lastNode / width) ? 4 : 2; // SouthWest/East or NorthWest/East
                    }
                }
                else if (currentNode / width != lastNode / width)
                {
                    direction = (currentNode / width > lastNode / width) ? 1 : 0; // South or North
                }
                else
                {
                    direction = 0;
                }
            }
        }

        // The loop ends with -1 only when the open list ran out before the goal was popped, so no
        // path exists.
        if (currentNode == -1)
        {
            this.pathLength = -1;
            return;
        }

        this.pathLength = 0;

        // Walks parents from the goal back to the start, whose parent stays -1 from the reset; for
        // example, start, a, goal fills [goal, a, start] and leaves pathLength at 3.
        while (currentNode != -1)
        {
            this.pathNodes[this.pathLength++] = (short) currentNode;
            currentNode = this.parent[currentNode];
        }

        // Keeps the last index rather than the count, so 3 becomes 2 and getPathLength adds one
        // back; when the start equals the goal, the path is that one cell.
        this.pathLength--;
    }

    final int getPathLength()
    {
        return this.pathLength + 1;
    }

    final int getPathX(final int orderID)
    {
        // Index 0 is the goal cell and getPathLength() - 1 is the start, so moving from start to
        // goal means reading indices from the top down.
        return this.pathNodes[orderID] % this.gridWidth;
    }

    final int getPathY(final int orderID)
    {
        return this.pathNodes[orderID] / this.gridWidth;
    }

    /**
     * Inserts before the first node with a strictly higher score, so equal scores keep their
     * arrival order, and appends at the tail if no score is higher; the node's links must be -1 on
     * entry.
     */
    private void insertOpen(final int node)
    {
        if (this.openHead == -1)
        {
            this.openHead = node;
            return;
        }

        int newCost = this.cost[node] + this.heuristic[node];
        for (int currentNode = this.openHead; currentNode != -1; currentNode = this.openNext[currentNode])
        {
            int currentCost = this.cost[currentNode] + this.heuristic[currentNode];

            if (newCost < currentCost)
            {
                if (this.openPrev[currentNode] == -1)
                {
                    this.openHead = node;
                }
                else
                {
                    this.openNext[this.openPrev[currentNode]] = (short) node;
                }

                this.openPrev[node] = this.openPrev[currentNode];
                this.openNext[node] = (short) currentNode;

                this.openPrev[currentNode] = (short) node;
                break;
            }

            if (this.openNext[currentNode] == -1)
            {
                this.openNext[currentNode] = (short) node;
                this.openPrev[node] = (short) currentNode;
                break;
            }
        }
    }

    /**
     * Unlinks a node by joining its neighbours and moving the head if needed; for a node outside
     * the list it only clears the links.
     */
    private void removeOpen(int node)
    {
        if (this.openNext[node] != -1)
        {
            this.openPrev[this.openNext[node]] = this.openPrev[node];
        }

        if (this.openHead == node)
        {
            this.openHead = this.openNext[node];
        }
        else
        {
            if (this.openPrev[node] != -1)
            {
                this.openNext[this.openPrev[node]] = this.openNext[node];
            }
        }

        this.openPrev[node] = -1;
        this.openNext[node] = -1;
    }
}
